/*
 * Exercises the sidebar AI helper in one main window shared by all tests. The window, a chat AI
 * service from StandInWindow.startAi and two small collections are set up once, and the helper's
 * composite, input panel and message panel are looked up once and kept in static fields. After
 * each test, newConversation starts an empty conversation and clears the attached context through
 * the picker, so each test begins with no messages and no context. The helper methods drive the
 * picker as a user would: an @-mention is typed or the Context toggle is pressed, the test waits
 * for the rows, and then a row is selected and Enter is pressed.
 */
package app.eldanex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ai.AiStandIn;
import t3.eldanex.gui.CollectionViewer;
import t3.eldanex.gui.aggregation.AggregationTab;
import t3.eldanex.gui.chatGPT.aihelper.AiHelperPanel2;
import t3.eldanex.gui.chatGPT.aihelper.ChatInputPanel;
import t3.eldanex.gui.chatGPT.aihelper.GlobalAiHelpComposite;
import t3.eldanex.gui.chatGPT.model.ChatEntry;
import t3.eldanex.gui.intellishell.IntelliShellTab;
import t3.utils.connman.ai.AzureProviderConfig;
import t3.utils.settings.stores.AiPreferences;
import t3.utils.shells.ShellSources;

/**
 * The global AI helper in the sidebar, opened by its toggle (AiHelperGlobalUtil.toggleAiHelper): a question typed
 * and sent reaches the AI stand-in and its answer is shown; a new conversation starts empty. An @-mention in the
 * question opens the context picker and the collection picked goes with the question; the toolbar's context toggle
 * opens the same picker ("Manage context"); "Pop out" moves the helper into its own window, where it still answers,
 * and closing that window docks it back. "Review prompt data" shows the tab shown last as the active one (none once
 * every tab is closed) and the fields of the current collections only; the picker still lists the connection's
 * collections once an IntelliShell has connected.
 */
class GlobalAiHelperTest {

    /**
     * Static because start builds them once for the whole class; tests run in no order they can
     * rely on, so each one depends only on the reset in newConversation.
     */
    private static AiStandIn ai;
    private static StandInWindow w;
    private static GlobalAiHelpComposite helper;
    private static ChatInputPanel input;
    private static AiHelperPanel2 messages;

    @BeforeAll
    static void start() throws Exception {
        StandInWindow.useTempHome();
        ai = StandInWindow.startAi("chat");
        w = StandInWindow.open();
        List<Document> orders = new ArrayList<>();
        // Three orders with qty 1, 2 and 3, so a question about qty 2 matches exactly one of them.
        for (int i = 0; i < 3; i++) {
            orders.add(new Document("item", "book " + i).append("qty", i + 1));
        }
        w.connection.getDatabase("shop").getCollection("orders").insertMany(orders);
        w.connection.getDatabase("shop").getCollection("people").insertOne(new Document("name", "Ada"));
        // The toggle opens the pane, and pump lets the display handle that before the pane is
        // checked.
        AiHelperGlobalUtil.toggleAiHelper(w.window, "test");
        w.pump();
        assertTrue(AiHelperGlobalUtil.isAiHelperOpen(w.window), "the AI helper pane did not open");
        // The helper, its input and its message panel are found by type only, since the predicates
        // accept the first match.
        helper = StandInWindow.find(w.shell, GlobalAiHelpComposite.class, h -> true);
        assertNotNull(helper);
        input = StandInWindow.find(helper, ChatInputPanel.class, p -> true);
        messages = StandInWindow.find(helper, AiHelperPanel2.class, p -> true);
    }

    @AfterAll
    static void stop() {
        w.close();
        ai.close();
    }

    @AfterEach
    void newConversation() {
        // past the 10-conversation limit the oldest one is given up
        w.withDialogs(helper::requestNewConversation, d -> StandInWindow.press(d, "Yes"));
        // the attached context stays with the new one: the picker's "Clear all" leaves none
        Shell picker = openPicker();
        // Clear all is found by its text prefix in any toolbar of the picker and fired straight
        // through its Selection listeners.
        StandInWindow.findAll(picker, ToolBar.class, b -> true).stream().flatMap(b -> Arrays.stream(b.getItems()))
                .filter(i -> i.getText().startsWith("Clear all")).findFirst().orElseThrow()
                .notifyListeners(SWT.Selection, new Event());
        // Escape is sent to the picker's filter field to dismiss it before the next test opens
        // one.
        Event escape = new Event();
        escape.keyCode = SWT.ESC;
        StandInWindow.find(picker, Text.class, t -> true).notifyListeners(SWT.KeyDown, escape);
        w.pump();
    }

    @Test
    void questionIsAnsweredAndANewConversationStartsEmpty() {
        input.getTextControl().setText("Which collections has the database?");
        w.pump();
        StandInWindow.press(input, "Send");
        // the question (the user's entry), then the stand-in's answer
        assertTrue(w.waitFor(() -> messages.getMessages().size() >= 2
                && !messages.getMessages().get(messages.getMessages().size() - 1).isCode()
                && messages.getMessages().get(messages.getMessages().size() - 1).getText().contains("```"), 15_000),
                () -> messages.getMessages().stream().map(ChatEntry::getText).toList().toString());
        // getLastRequest holds the request the AI service received last, and the question must
        // appear in it word for word.
        assertTrue(ai.getLastRequest().contains("Which collections has the database?"));

        // Called inside the test as well as after it, so the empty message list can be checked
        // here.
        newConversation();
        List<ChatEntry> shown = messages.getMessages();
        assertTrue(shown.isEmpty(), shown.stream().map(ChatEntry::getText).toList().toString());
    }

    /** The context picker's window (a title-less tool shell holding "Manage context"), once shown. */
    private static Shell picker() {
        // Looks through every shell of the display, because the picker is a shell of its own. A
        // shell counts only while it is visible and holds the Manage context label.
        for (Shell s : w.shell.getDisplay().getShells()) {
            if (!s.isDisposed() && s.isVisible() && StandInWindow.find(s, Label.class,
                    l -> l.getText().equals("Manage context")) != null) {
                return s;
            }
        }
        return null;
    }

    /** The picker's row whose text names the collection, once the collections are listed. */
    private static TreeItem row(Shell picker, String name) {
        Tree tree = StandInWindow.find(picker, Tree.class, t -> true);
        List<TreeItem> all = new ArrayList<>();
        collect(tree.getItems(), all);
        // A row matches by its text or by the string form of its data, and only leaves count. So a
        // connection or database node whose text also holds the name is skipped, and the first
        // match wins.
        return all.stream().filter(i -> i.getText().contains(name) || String.valueOf(i.getData()).contains(name))
                .filter(i -> i.getItemCount() == 0).findFirst().orElse(null);
    }

    private static void collect(TreeItem[] items, List<TreeItem> into) {
        for (TreeItem item : items) {
            into.add(item);
            // Each item is expanded while it is collected, so the picker's tree is left fully
            // open.
            item.setExpanded(true);
            collect(item.getItems(), into);
        }
    }

    /** Picks the row as a user does: selects it and presses Enter in the tree. */
    private static void pick(Shell picker, TreeItem row) {
        Tree tree = row.getParent();
        // The Selection event is sent by hand, because SWT's setSelection notifies no listeners;
        // Enter then picks the row.
        tree.setSelection(row);
        tree.notifyListeners(SWT.Selection, new Event());
        Event enter = new Event();
        enter.keyCode = SWT.CR;
        enter.character = '\r';
        tree.notifyListeners(SWT.KeyDown, enter);
        w.pump();
    }

    private static ToolItem contextToggle() {
        // The Context item's text carries the number of attached items, as in Context (2). The
        // toolbar is chosen as the one that holds such an item.
        return Arrays.stream(StandInWindow.find(helper, ToolBar.class,
                b -> Arrays.stream(b.getItems()).anyMatch(i -> i.getText().startsWith("Context ("))).getItems())
                .filter(i -> i.getText().startsWith("Context (")).findFirst().orElseThrow();
    }

    /** Sends the typed question and waits for the stand-in's answer. */
    private static void sendAndWait() {
        // Waits for two entries more than before, the question and the answer, and for the last
        // one to hold a code fence, so an earlier answer cannot end the wait.
        int before = messages.getMessages().size();
        StandInWindow.press(input, "Send");
        assertTrue(w.waitFor(() -> messages.getMessages().size() >= before + 2
                && messages.getMessages().get(messages.getMessages().size() - 1).getText().contains("```"), 15_000),
                "no answer");
    }

    /** The question typed with an @mention, and the collection the context picker lists for it picked. */
    private static Text mention(String question, String mention, String collection) {
        Text text = input.getTextControl();
        text.setText(question);
        // The caret is moved to the end first, so insert adds the mention after the question as
        // typing would.
        text.setSelection(text.getCharCount());
        text.insert(mention);
        w.pump();
        // The picker is looked up again on each poll, since it may appear only after the mention
        // is typed.
        assertTrue(w.waitFor(() -> picker() != null && row(picker(), collection) != null, 10_000),
                "the context picker did not list " + collection + " for " + mention);
        pick(picker(), row(picker(), collection));
        return text;
    }

    @Test
    void mentionPicksACollectionThatGoesWithTheQuestion() {
        Text text = mention("Count the books in ", "@ord", "orders");

        assertEquals("Count the books in ", text.getText(), "the mention is replaced by the picked context");
        // The pattern allows one digit from 1 to 9, so at least one item must be attached and no
        // more than nine.
        assertTrue(contextToggle().getText().matches("Context \\([1-9]\\)"), contextToggle().getText());
        sendAndWait();
        assertTrue(ai.getLastRequest().contains("Count the books in"), ai.getLastRequest());
        assertTrue(ai.getLastRequest().contains("orders"), ai.getLastRequest());
    }

    @Test
    void answerFiltersOnTheFieldsOfTheAttachedCollection() {
        mention("Find the people whose name is Ada ", "@peo", "people");
        sendAndWait();
        String answer = messages.getMessages().get(messages.getMessages().size() - 1).getText();
        // An exact $match stage on the name field is expected in the text of the last answer.
        assertTrue(answer.contains("{ \"$match\": {\"name\":\"Ada\"} }"), answer);
    }

    @Test
    void attachedAndActiveTabsSendTheFieldsOfTheirCollections() {
        // orders is opened and then people, so people is the active tab while orders is attached
        // by the mention. The request must carry the orders tab, and the answer must use fields
        // from both collections.
        openCollection("orders");
        openCollection("people");
        mention("Find the people whose name is Ada and qty is 2 ", "@ord", "orders");
        sendAndWait();
        assertTrue(ai.getLastRequest().contains("- tab: orders"), "the open tab is attached: " + ai.getLastRequest());
        String answer = messages.getMessages().get(messages.getMessages().size() - 1).getText();
        assertTrue(answer.contains("\"name\":\"Ada\"") && answer.contains("\"qty\":2"), answer);
    }

    @Test
    void anAttachedTabIsDetachedOnceItIsClosed() {
        // people is opened first and orders last, so Close Tab closes orders and leaves people
        // active, which is why the count drops to one.
        openCollection("people");
        openCollection("orders");
        mention("Which orders have qty 2 ", "@ord", "orders");
        assertTrue(preview().contains("- tab: orders"), preview());
        w.withDialogs(() -> StandInWindow.click(w.menuItem("View", "Close Tab")));
        w.pump();
        assertEquals("Context (1)", contextToggle().getText(), "the active people tab only");
        String preview = preview();
        assertFalse(preview.contains("tab: orders") || preview.contains("shop.orders"), preview);
    }

    private static void openCollection(String collection) {
        w.selectCollection("shop", collection);
        w.openSelectedInTree();
        // The wait allows for the tab appearing after openSelectedInTree has returned.
        assertTrue(w.waitFor(() -> activeTab() instanceof CollectionViewer tab && collection.equals(tab.getCollectionName()),
                5000), "no tab of " + collection);
    }

    @Test
    void changeQueryAppliesAFittingAnswerAndOpensAnotherInANewTabOfItsKind() {
        w.selectCollection("shop", "people");
        w.openSelectedInTree();
        assertTrue(w.waitFor(() -> activeTab() instanceof CollectionViewer, 5000), "no collection tab");
        input.getTextControl().setText("Which people are there?");
        sendAndWait();
        // Yes accepts opening the result in a new tab, and the dialog texts are collected so the
        // question can be checked.
        List<String> seen = w.withDialogs(() -> StandInWindow.click(changeQuery()), d -> StandInWindow.press(d, "Yes"));
        assertTrue(seen.toString().contains("Open this result in a new tab instead?"), seen.toString());
        assertTrue(w.waitFor(() -> activeTab() instanceof AggregationTab, 5000), "no aggregation tab");
        StyledText editor = StandInWindow.find((AggregationTab) activeTab(), StyledText.class, t -> true);
        assertTrue(editor.getText().contains("$match"), editor.getText());

        // With the editor set to an empty pipeline, Change query on the aggregation tab must apply
        // the answer with no dialog at all (an empty list) and put the $match back.
        editor.setText("[]");
        assertEquals(List.of(), w.withDialogs(() -> StandInWindow.click(changeQuery())));
        assertTrue(editor.getText().contains("$match"), "the aggregation tab takes the pipeline: " + editor.getText());
    }

    @Test
    void changeQueryOnAnIntelliShellTabAsksAndOpensATabOfItsKindOnTheAttachedCollection() {
        w.selectDatabase("shop");
        // The IntelliShell tab on shop is opened with an empty script, and orders is attached by
        // the mention. The new aggregation tab must open on orders, the attached collection.
        w.window.openQueryTab("");
        assertTrue(w.waitFor(() -> activeTab() instanceof IntelliShellTab, 5000), "no IntelliShell tab");
        mention("Which orders have qty 2 ", "@ord", "orders");
        sendAndWait();
        List<String> seen = w.withDialogs(() -> StandInWindow.click(changeQuery()), d -> StandInWindow.press(d, "Yes"));
        assertTrue(seen.toString().contains("Open this result in a new tab instead?"), seen.toString());
        assertTrue(w.waitFor(() -> activeTab() instanceof AggregationTab tab && "orders".equals(tab.getCollectionName()),
                5000), "no aggregation tab on orders");
    }

    @Test
    void changeQueryAsksOnTheMainWindowWhenItIsNotActive() {
        input.getTextControl().setText("Which people are there?");
        sendAndWait();
        // another window takes the focus and goes; the pointer rests outside the main window, which stays inactive
        Shell other = new Shell(w.display);
        other.open();
        other.dispose();
        w.display.setCursorLocation(w.display.getBounds().width - 1, w.display.getBounds().height - 1);
        try {
            // Waits until no shell of the display is active.
            assertTrue(w.waitFor(() -> w.display.getActiveShell() == null, 5000), "the main window stays active");
            List<String> seen = w.withDialogs(() -> StandInWindow.click(changeQuery()));
            // The dialog text must begin with the AI Helper title, so the question is still asked
            // while the main window is inactive.
            assertTrue(seen.toString().startsWith("[AI Helper"), seen.toString());
        } finally {
            // The pointer is moved back inside the main window, 10 pixels from its corner, so
            // later tests start with it there.
            w.display.setCursorLocation(w.display.map(w.shell, null, 10, 10));
        }
    }

    /** The text of the "Review prompt data" preview: what goes with the next question. */
    private static String preview() {
        // A one-element array lets the dialog handler pass the text out of the lambda.
        String[] text = {""};
        // The preview dialog is read through its first Text and closed from the handler.
        w.withDialogs(() -> StandInWindow.click(StandInWindow.toolItem(input, "Review prompt data")), d -> {
            text[0] = StandInWindow.find(d, Text.class, t -> true).getText();
            d.close();
        });
        return text[0];
    }

    @Test
    void activeTabIsTheOneShownAgainAndNoneOnceEveryTabIsClosed() {
        openCollection("people");
        openCollection("orders");
        // people is opened twice with orders in between, so showing it again must make people the
        // active tab once more.
        openCollection("people");
        assertTrue(preview().contains("Active tab:\n- tab: people"), preview());
        // Each Close Tab closes the active tab. The limit of 20 stops the loop if a tab never
        // closes, and the count is checked afterwards.
        for (int i = 0; i < 20 && w.window.getTabFolder().getTabs().length > 0; i++) {
            w.withDialogs(() -> StandInWindow.click(w.menuItem("View", "Close Tab")));
        }
        assertEquals(0, w.window.getTabFolder().getTabs().length, "tabs left open");
        String preview = preview();
        assertFalse(preview.contains("Active tab"), preview);
    }

    @Test
    void onlyTheFieldsOfTheCurrentCollectionsAreSent() {
        mention("Count the books ", "@ord", "orders");
        sendAndWait();
        // The new conversation drops the orders context, and opening people then attaches it as
        // the active tab. The preview must hold people's fields and nothing of orders.
        newConversation();
        openCollection("people");
        String preview = preview();
        assertTrue(preview.contains("Collection \"shop.people\""), preview);
        assertFalse(preview.contains("shop.orders"), "fields of a collection no longer attached: " + preview);
    }

    /** Issue 59: a conversation picked in the combo, then a new one: the new one's context follows the active tab. */
    @Test
    void aNewConversationAfterAPickedOneFollowsTheActiveTab() {
        // The first Combo in the helper is taken as the conversation list, and its items are found
        // by their question text.
        Combo conversations = StandInWindow.find(helper, Combo.class, c -> true);
        input.getTextControl().setText("Count the people");
        sendAndWait();
        newConversation();
        // select alone notifies no listeners, so the Selection event is sent to switch to the
        // earlier conversation.
        conversations.select(Arrays.asList(conversations.getItems()).indexOf("Count the people"));
        conversations.notifyListeners(SWT.Selection, new Event());
        openCollection("orders");
        newConversation();
        openCollection("people");
        assertTrue(preview().contains("Active tab:\n- tab: people"), preview());
    }

    @Test
    void pickerListsTheCollectionsOnceAnIntelliShellConnected() {
        // Skipped unless a mongosh executable is found on the PATH.
        assumeTrue(ShellSources.onPath().isAvailable(), "mongosh is not on the PATH");
        w.selectDatabase("shop");
        w.window.openQueryTab("");
        IntelliShellTab shell = (IntelliShellTab) activeTab();
        // The shell output containing "switched to db shop" is taken as the sign that it
        // connected, and up to 30 seconds are allowed.
        assertTrue(w.waitFor(() -> StandInWindow.find(shell, StyledText.class,
                t -> t.getText().contains("switched to db shop")) != null, 30_000), "the IntelliShell did not connect");
        input.getTextControl().setText("");
        input.getTextControl().insert("@peo");
        w.pump();
        // The picker must be loaded, must have a top-level node whose data reads Connections, and
        // must list shop.people, all within 10 seconds.
        assertTrue(w.waitFor(() -> loadedPicker() != null
                && Arrays.stream(StandInWindow.find(picker(), Tree.class, t -> true).getItems())
                        .anyMatch(i -> "Connections".equals(String.valueOf(i.getData())))
                && row(picker(), "shop.people") != null, 10_000), "the picker lists no collections of the connection");
        pick(picker(), row(picker(), "shop.people"));
    }

    private static Control activeTab() {
        // The control of the tab selected in the active container of the tab folder.
        return w.window.getTabFolder().getActiveContainer().getSelection().getControl();
    }

    /** The "Change query" item of the last answer's code block. */
    private static ToolItem changeQuery() {
        // Gathers the Change query items from every toolbar of the message panel in order and
        // returns the last one, which belongs to the newest answer. If there are none, get throws
        // IndexOutOfBoundsException.
        List<ToolItem> items = new ArrayList<>();
        StandInWindow.findAll(messages, ToolBar.class, b -> true).forEach(b -> Arrays.stream(b.getItems())
                .filter(i -> "Change query".equals(i.getToolTipText())).forEach(items::add));
        return items.get(items.size() - 1);
    }

    @Test
    void unreachableServiceShowsTheCause() throws Exception {
        AzureProviderConfig azure = AiPreferences.getInstance().getAzureConfig();
        // Binding to port 0 gets a free port, and closing the socket before the request leaves
        // nothing listening there, so the connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            azure.setEndpoint("http://127.0.0.1:" + closed.getLocalPort());
        }
        AiPreferences.getInstance().setAzureConfig(azure);
        try {
            input.getTextControl().setText("Which collections has the database?");
            StandInWindow.press(input, "Send");
            assertTrue(w.waitFor(() -> messages.getMessages().size() >= 2, 15_000), "no answer");
            String shown = messages.getMessages().get(messages.getMessages().size() - 1).getText();
            assertTrue(shown.contains("(NETWORK): ConnectException"), shown);
        } finally {
            // The endpoint is set back to the AI service's own, so later tests reach it again.
            azure.setEndpoint(ai.getEndpoint());
            AiPreferences.getInstance().setAzureConfig(azure);
        }
    }

    @Test
    void contextToggleOpensTheManageContextPicker() {
        String before = contextToggle().getText();
        Shell picker = openPicker();
        // the user narrows the list by typing in the picker's filter
        StandInWindow.find(picker, Text.class, t -> true).setText("people");
        assertTrue(w.waitFor(() -> row(picker, "people") != null, 10_000),
                "the picker did not list the connection's shop.people");
        pick(picker, row(picker, "people"));
        assertFalse(picker.isVisible(), "Enter picks and closes");
        // The number on the toggle must rise by exactly one.
        assertEquals("Context (" + (count(before) + 1) + ")", contextToggle().getText());
    }

    /** Opens the picker with the toolbar's context toggle, once it lists the tabs and connections. */
    private static Shell openPicker() {
        // SWT's setSelection fires no Selection event, so the toggle is set on and the event is
        // then sent by hand.
        contextToggle().setSelection(true);
        contextToggle().notifyListeners(SWT.Selection, new Event());
        assertTrue(w.waitFor(() -> loadedPicker() != null
                && StandInWindow.find(picker(), Tree.class, t -> t.getItemCount() > 0) != null, 10_000),
                "Manage context did not open with the tabs and connections");
        return picker();
    }

    /** The picker once it has listed the tabs and connections (its "Loading" note hidden), else null. */
    private static Shell loadedPicker() {
        Shell picker = picker();
        // The picker counts as loaded only once its label starting with "Loading tabs" exists and
        // is hidden.
        return picker != null && StandInWindow.find(picker, Label.class,
                l -> l.getText().startsWith("Loading tabs") && !l.isVisible()) != null ? picker : null;
    }

    private static int count(String toggleText) {
        // Removes every character that is not a digit, so Context (3) gives 3; text with no digits
        // throws NumberFormatException.
        return Integer.parseInt(toggleText.replaceAll("\\D", ""));
    }

    @Test
    void popOutMovesTheHelperIntoItsOwnWindowAndClosingDocksItBack() {
        ToolItem popOut = Arrays.stream(StandInWindow.find(helper, ToolBar.class,
                b -> Arrays.stream(b.getItems()).anyMatch(i -> "Pop out".equals(i.getToolTipText()))).getItems())
                .filter(i -> "Pop out".equals(i.getToolTipText())).findFirst().orElseThrow();
        popOut.notifyListeners(SWT.Selection, new Event());
        w.pump();
        // After the pop out, the input's shell is the new window, and it is kept so it can be
        // closed later.
        Shell undocked = input.getShell();
        try {
            assertTrue(undocked != w.shell && undocked.isVisible(), "the helper did not move into a window");
            assertTrue(undocked.getText().startsWith("AI Helper"), undocked.getText());
            assertEquals("Pop in", popOut.getToolTipText());

            input.getTextControl().setText("Which collections has the database?");
            sendAndWait();
            assertTrue(ai.getLastRequest().contains("Which collections has the database?"));
        } finally {
            // Closing happens in finally, so a failed assertion does not leave the window open for
            // later tests.
            undocked.close();
            w.pump();
        }
        assertTrue(undocked.isDisposed(), "the window stays after closing");
        assertEquals(w.shell, input.getShell(), "the helper is back in the sidebar");
        assertEquals("Pop out", popOut.getToolTipText());
        // The very same helper instance, matched by identity, must be found in the main window
        // again.
        assertNotNull(StandInWindow.find(w.shell, GlobalAiHelpComposite.class, h -> h == helper));
    }
}
