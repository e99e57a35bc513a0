/*
 * Drives IntelliShellTab from outside, through one window shared by all tests and a MongoDB shell
 * found on the PATH. Each test seeds a database through the window's driver connection and opens a
 * shell tab on it with openShell. It then waits for the controller to report the shell running,
 * types, runs or completes script text, and reads the raw output back with output. Tests that need
 * the shell skip themselves when none is on the PATH. The missing-executable tests instead point
 * the settings at a path that does not exist. The executable setting is global, so tests that
 * change it reset it in finally, and closeWindow resets it once more.
 */
package t3.eldanex.gui.intellishell;

import static app.eldanex.gui.StandInWindow.click;
import static app.eldanex.gui.StandInWindow.find;
import static app.eldanex.gui.StandInWindow.findAll;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.eldanex.gui.StandInWindow;
import t3.eldanex.gui.profiler.MongoShellProfilerPanel;
import t3.eldanex.gui.shell.ShellProfilerOptions;
import t3.eldanex.gui.store.FolderRegistry;
import t3.utils.aggregation.core.ProfileEntry;
import t3.utils.nodes.DocumentLocation;
import t3.utils.settings.AppSettings;
import t3.utils.shells.ShellSources;

/** Issue 9: the IntelliShell tab on a database of the MongoDB stand-in, with the mongosh found on the PATH. */
class IntelliShellTabTest {

    /**
     * Shared by every test; the tests never close the tabs they open, so each test works on its
     * own database name.
     */
    private static StandInWindow w;

    @BeforeAll
    static void openWindow() throws Exception {
        w = StandInWindow.openInTempHome();
    }

    @AfterAll
    static void closeWindow() {
        // Resetting to null undoes any custom executable that a failed test left behind, before
        // the window closes.
        AppSettings.getInstance().setShellExecutable(null, false);
        if (w != null) {
            w.close();
        }
    }

    /** Selects the database in the tree and opens the shell as File > Open IntelliShell does. */
    private static IntelliShellTab openShell(String database) {
        // MongoDB creates a database only on its first write, so inserting one document makes it
        // exist for the tree lookup that follows.
        w.connection.getDatabase(database).getCollection("init").insertOne(new Document("x", 0));
        w.selectInTree(project -> project.findDatabase(database));
        // The shell opens on the node selected just above, which decides the database it starts
        // on.
        w.window.openCodeInCurrentTab("shellMenu");
        // The new tab becomes the selection of the active container, so its control is the shell
        // tab.
        Control active = w.window.getTabFolder().getActiveContainer().getSelection().getControl();
        assertInstanceOf(IntelliShellTab.class, active);
        return (IntelliShellTab) active;
    }

    /** All the raw shell output shown in the tab. */
    private static String output(IntelliShellTab tab) {
        StringBuilder text = new StringBuilder();
        // The output can span several ShellOutputView widgets; their texts are joined in the order
        // they are found.
        for (ShellOutputView view : findAll(tab, ShellOutputView.class, v -> true)) {
            text.append(view.getSourceViewer().getTextWidget().getText());
        }
        return text.toString();
    }

    /** Job 1: commands run in the shell; the output and a result tab show the documents. */
    @Test
    void runsCommandsInTheShellTab() {
        assumeTrue(ShellSources.onPath().isAvailable(), "mongosh is not on the PATH");
        IntelliShellTab tab = openShell("shelldb");
        // Starting the shell process can take a while, hence the 30 second wait; the current
        // output becomes the failure message.
        assertTrue(w.waitFor(() -> tab.getController().isRunning(), 30_000), "shell started: " + output(tab));

        tab.run("db.c.insertOne({a: 1})");
        assertTrue(w.waitFor(() -> w.connection.getDatabase("shelldb").getCollection("c").countDocuments() == 1, 20_000), output(tab));
        tab.run("db.c.find()");
        // The (?s) flag lets .* cross line breaks, so "a: 1" may appear anywhere in the multi-line
        // output.
        assertTrue(w.waitFor(() -> output(tab).matches("(?s).*a: 1.*"), 20_000), output(tab));
        // The result folder is told apart from other tab folders by its first tab, "Raw shell
        // output"; a find adds a second tab holding the documents.
        CTabFolder results = find(tab, CTabFolder.class, f -> f.getItemCount() > 0 && f.getItem(0).getText().equals("Raw shell output"));
        // The result tab shows JSON with quoted keys ("a": 1), unlike the shell's own a: 1 output,
        // so this match can only come from the result tab.
        assertTrue(w.waitFor(() -> results.getItemCount() == 2 && resultText(results).contains("\"a\": 1"), 20_000),
                "a result tab lists the document");

        // The document is inserted directly, not through the shell, so it can only appear in the
        // result tab through the refresh.
        w.connection.getDatabase("shelldb").getCollection("c").insertOne(new Document("a", 2));
        // The first item of the first tool bar in the result tab is pressed as Refresh.
        click(findAll((Composite) results.getItem(1).getControl(), ToolBar.class, t -> true).get(0).getItem(0));
        assertTrue(w.waitFor(() -> resultText(results).contains("\"a\": 2"), 20_000), "Refresh reads the documents again");
    }

    /** A complete statement over several lines that runs for a while without printing is not cancelled as incomplete. */
    @Test
    void slowMultiLineStatementIsNotTakenForIncompleteInput() {
        assumeTrue(ShellSources.onPath().isAvailable(), "mongosh is not on the PATH");
        IntelliShellTab tab = openShell("slowdb");
        assertTrue(w.waitFor(() -> tab.getController().isRunning(), 30_000), "shell started: " + output(tab));
        // The line break after "sleep(" leaves the first line unfinished, and the statement then
        // sleeps 1.5 seconds without printing. The text is split into 'slow ' + 'done', so the
        // echoed input never contains "slow done" and only the print's output can match.
        tab.run("sleep(\n1500); print('slow ' + 'done')");
        assertTrue(w.waitFor(() -> output(tab).contains("slow done"), 20_000), output(tab));
        // The tab must not have taken the silent wait for an unfinished statement.
        assertFalse(output(tab).contains("incomplete statement"), output(tab));
    }

    private static String resultText(CTabFolder results) {
        // Reads the first StyledText of the second result tab, the one listing documents; it
        // expects that tab to exist already.
        return findAll((Composite) results.getItem(1).getControl(), StyledText.class, t -> true).get(0).getText();
    }

    /**
     * Issues 48, 53: Escape in a collection tab's query bar opens its code in a shell tab, and the code runs: a date
     * filter, a sort and a limit give the matching document only, in the query's order.
     */
    @Test
    void queryCodeOfACollectionTabRunsInTheShell() {
        assumeTrue(ShellSources.onPath().isAvailable(), "mongosh is not on the PATH");
        // Both 1_700_000_000_000L dates fall on or after the filter's bound and the
        // 1_600_000_000_000L date falls before it. So "first" and "second" match, n:-1 puts
        // "second" ahead of "first", and a limit of 1 leaves only "second", while "third" must
        // never appear.
        w.connection.getDatabase("coded").getCollection("things").insertMany(java.util.List.of(
                new Document("n", "first").append("at", new java.util.Date(1_700_000_000_000L)),
                new Document("n", "second").append("at", new java.util.Date(1_700_000_000_000L)),
                new Document("n", "third").append("at", new java.util.Date(1_600_000_000_000L))));
        var view = w.window.openTab(new DocumentLocation(w.connection, "coded", "things", null), "connectionTree");
        view.setQuery("{at: {$gte: ISODate(\"2023-11-14T00:00:00Z\")}}", "{}", "{n: -1}", 0, 1, false, null);
        Event escape = new Event();
        escape.keyCode = SWT.ESC;
        // Escape is delivered as a KeyDown event to the text field that shows the filter.
        find(view, Text.class, t -> t.getText().startsWith("{at")).notifyListeners(SWT.KeyDown, escape);
        assertActiveShellPrints("second", "first", "third");
    }

    /** Issue 53: the result panel's Query Code runs in an IntelliShell tab (shell syntax for an ObjectId). */
    @Test
    void queryCodeTabOpensInTheShell() {
        assumeTrue(ShellSources.onPath().isAvailable(), "mongosh is not on the PATH");
        // A fresh ObjectId matches only the first document; the second gets its own _id on insert.
        ObjectId id = new ObjectId();
        w.connection.getDatabase("coded").getCollection("panel").insertMany(java.util.List.of(
                new Document("_id", id).append("n", "first"), new Document("n", "second")));
        var view = w.window.openTab(new DocumentLocation(w.connection, "coded", "panel", null), "connectionTree");
        view.setQuery("{_id: ObjectId(\"" + id.toHexString() + "\")}", "{}", "{}", 0, 0, false, null);
        // Query Code appears asynchronously; the wait also proves that the id is written in shell
        // syntax, ObjectId(...).
        assertTrue(w.waitFor(() -> find(view, StyledText.class,
                t -> t.getText().contains("find({\"_id\": ObjectId(")) != null, 10_000), "no shell syntax in Query Code");
        String code = find(view, StyledText.class, t -> t.getText().contains("find({")).getText();
        // The code is run in a shell on the same database, so only "first" should be printed.
        openShell("coded").setScript(code);
        assertActiveShellPrints("first", "second");
    }

    /** Issue 58: the query profiler's "Open in IntelliShell" opens on the profiled query's database, not the tree's. */
    @Test
    void profiledQueryOpensOnItsOwnDatabase() {
        assumeTrue(ShellSources.onPath().isAvailable(), "mongosh is not on the PATH");
        w.connection.getDatabase("profiled").getCollection("orders").insertMany(java.util.List.of(
                new Document("n", "first").append("qty", 5), new Document("n", "second").append("qty", 6)));
        // garden holds a matching document ("plant", qty 5) and is the database selected in the
        // tree. Seeing "plant" would mean the shell ran on the tree's database rather than on the
        // entry's ns.
        w.connection.getDatabase("garden").getCollection("orders").insertOne(new Document("n", "plant").append("qty", 5));
        w.selectInTree(project -> project.findDatabase("garden"));
        Document recorded = new Document("op", "query").append("ns", "profiled.orders")
                .append("command", new Document("find", "orders").append("filter", new Document("qty", 5)));
        // The panel gets its title and buttons built before the entry is set and the view updated,
        // in the order the other tests use too.
        MongoShellProfilerPanel code = new MongoShellProfilerPanel(w.shell, 0, ShellProfilerOptions.QUERY_PROFILER);
        code.initTitle();
        code.initButtons();
        code.setProfileEntry(new ProfileEntry(recorded, w.connection, "profiled"));
        code.updateView();
        StandInWindow.press(code, "Open in IntelliShell");
        // In profiled only "first" has qty 5 ("second" has 6), and "plant" lives in garden.
        assertActiveShellPrints("first", "second", "plant");
    }

    /** Runs the active IntelliShell tab's script: the output holds the first text and none of the others. */
    private static void assertActiveShellPrints(String printed, String... notPrinted) {
        // Acts on whatever tab is active, so callers must have just opened or selected the shell
        // tab.
        IntelliShellTab tab = (IntelliShellTab) w.window.getTabFolder().getActiveContainer().getSelection().getControl();
        assertTrue(w.waitFor(() -> tab.getController().isRunning(), 30_000), "shell started: " + output(tab));
        tab.run(tab.getScript());
        assertTrue(w.waitFor(() -> output(tab).contains(printed), 20_000), output(tab));
        // The absent texts are checked only after the expected one has appeared, so they are
        // checked against output that already holds the result.
        for (String text : notPrinted) {
            assertFalse(output(tab).contains(text), output(tab));
        }
    }

    /** Issue 49: Edit > Preferences > OK with no shell chosen keeps the shell IntelliShell uses (mongosh on the PATH). */
    @Test
    void preferencesOkKeepsTheShellInUse() {
        assumeTrue(ShellSources.onPath().isAvailable(), "mongosh is not on the PATH");
        // Clears any chosen executable, so the dialog opens with no shell chosen, which is the
        // case under test.
        AppSettings.getInstance().setShellExecutable(null, false);
        // withDialogs runs the action and answers the Preferences dialog by pressing OK.
        w.withDialogs(() -> w.menuItem("Edit", "Preferences").notifyListeners(SWT.Selection, new Event()),
                dialog -> StandInWindow.press(dialog, "OK"));
        IntelliShellTab tab = openShell("preferred");
        // The shell still starts after OK, so the empty choice did not replace the shell found on
        // the PATH.
        assertTrue(w.waitFor(() -> tab.getController().isRunning(), 30_000), "shell started: " + output(tab));
    }

    /** Enter in the tab's database field switches the shell to the typed database. */
    @Test
    void enterInTheDatabaseFieldSwitchesTheDatabase() {
        assumeTrue(ShellSources.onPath().isAvailable(), "mongosh is not on the PATH");
        IntelliShellTab tab = openShell("entering");
        assertTrue(w.waitFor(() -> tab.getController().isRunning(), 30_000), "shell started: " + output(tab));
        Text field = find(tab, Text.class, t -> t.getText().equals("entering"));
        // The field gets focus and pending events are processed before its text changes, so focus
        // handlers run before the edit, as they would when typing.
        field.forceFocus();
        w.pump();
        field.setText("switched");
        // DefaultSelection is the event SWT sends for Enter in a single-line Text.
        field.notifyListeners(SWT.DefaultSelection, new Event());
        // The controller reports the new database only once the shell has switched, hence the
        // wait.
        assertTrue(w.waitFor(() -> "switched".equals(tab.getController().getDatabase()), 20_000), output(tab));
    }

    /** Job 3: completion in the script editor offers the stand-in's collection names after "db.". */
    @Test
    void completesCollectionNamesAfterDb() {
        assumeTrue(ShellSources.onPath().isAvailable(), "mongosh is not on the PATH");
        w.connection.getDatabase("completing").getCollection("orders").insertOne(new Document("n", 1));
        IntelliShellTab tab = openShell("completing");
        assertTrue(w.waitFor(() -> tab.getController().isRunning(), 30_000), "shell started: " + output(tab));
        // "orders" exists only in the completing database, so offering it shows that collection
        // names are read from the server.
        assertOffered(tab, "db.", "orders");
    }

    /** Issue 62: field completion in a find filter offers the fields of that collection, also when it was sampled before another. */
    @Test
    void completesTheFieldsOfEachCollectionAgain() {
        assumeTrue(ShellSources.onPath().isAvailable(), "mongosh is not on the PATH");
        w.connection.getDatabase("fields").getCollection("alpha").insertOne(new Document("alphaField", 1));
        w.connection.getDatabase("fields").getCollection("beta").insertOne(new Document("betaField", 2));
        IntelliShellTab tab = openShell("fields");
        assertTrue(w.waitFor(() -> tab.getController().isRunning(), 30_000), "shell started: " + output(tab));
        assertOffered(tab, "db.alpha.find({", "alphaField");
        assertOffered(tab, "db.beta.find({", "betaField");
        // alpha is completed a second time after beta, so a field list kept from beta would fail
        // this check.
        assertOffered(tab, "db.alpha.find({", "alphaField");
    }

    /**
     * A script typed in the tab: File &gt; Save offers the licence (declined, nothing saved); after that check the "Save
     * script" dialog saves it, the Query Manager lists it and it reopens in a shell tab on its database (not on the
     * connection selected in the tree).
     */
    @Test
    void scriptIsSavedListedInTheQueryManagerAndReopened() throws Exception {
        // This test makes no check for a shell on the PATH; its assertions read script text and
        // saved records, not shell output.
        IntelliShellTab tab = openShell("saving");
        tab.setScript("db.c.find({n: 7})");
        org.eclipse.swt.widgets.Menu save = w.menuItem("File", "Save").getMenu();
        // The Show event lets the menu set up its items before they are searched.
        save.notifyListeners(org.eclipse.swt.SWT.Show, new org.eclipse.swt.widgets.Event());
        org.eclipse.swt.widgets.MenuItem item = java.util.List.of(save.getItems()).stream()
                .filter(m -> m.getText().replace("&", "").matches("Save script(\t.*)?")).findFirst().orElseThrow();
        assertTrue(item.getEnabled());
        // The first dialog seen is the licence prompt; it is left unanswered, and the null lookup
        // below confirms nothing was saved.
        java.util.List<String> seen = w.withDialogs(() -> item.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event()));
        assertTrue(!seen.isEmpty() && seen.get(0).startsWith("Feature not available"), seen.toString());
        String scriptType = t3.eldanex.gui.bookmark.SourceKind.SCRIPT.getTypeId();
        assertNull(FolderRegistry.QUERIES.findChild(FolderRegistry.getRootId(), "Sevens", scriptType));

        // Saving through saveQueryWithFeature leads to the "Save script" dialog, which is answered
        // with the name Sevens and Save.
        seen = w.withDialogs(() -> tab.saveQueryWithFeature(t3.utils.bookmarks.HistoryAction.QUERY_SAVE_BUTTON), dialog -> {
            find(dialog, org.eclipse.swt.widgets.Text.class, t -> true).setText("Sevens");
            StandInWindow.press(dialog, "Save");
        });
        assertTrue(seen.get(0).startsWith("Save script"), seen.toString());
        var saved = FolderRegistry.QUERIES.findChild(FolderRegistry.getRootId(), "Sevens", scriptType);
        assertNotNull(saved);
        // Licence prompts raised while the Query Manager opens are declined until stopDeclining
        // runs in finally.
        Runnable stopDeclining = w.declineLicencePrompts();
        try {
            w.window.openQueriesMenuItem_widgetSelected();
            Composite manager = (Composite) app.eldanex.gui.AppWindow.getPairForClass(t3.eldanex.gui.bookmark.BookmarkTab.class).getSecond();
            // The name is searched among all expanded items of the manager's tree, polled for up
            // to 10 seconds.
            assertTrue(w.waitFor(() -> StandInWindow.expandAll(find(manager, org.eclipse.swt.widgets.Tree.class, t -> true).getItems())
                    .stream().anyMatch(i -> i.getText().equals("Sevens")), 10_000), "not listed in the Query Manager");
        } finally {
            stopDeclining.run();
        }
        var definition = new t3.eldanex.gui.queries.QueryDefinition((t3.eldanex.gui.queries.SavedQuery) FolderRegistry.QUERIES.findById(saved.getUuid()));
        // The tree selection moves to the project node, so the reopened tab can only get "saving"
        // from the saved query.
        w.selectInTree(project -> project);
        w.withDialogs(() -> new t3.eldanex.gui.bookmark.ApplyBookmarkDialog(w.shell, definition).open(), dialog -> StandInWindow.press(dialog, "Open"));
        Control reopened = w.window.getTabFolder().getActiveContainer().getSelection().getControl();
        // A new tab opens rather than the tab where the script was typed.
        assertNotSame(tab, reopened);
        assertEquals("db.c.find({n: 7})", ((IntelliShellTab) reopened).getScript());
        assertEquals("saving", ((IntelliShellTab) reopened).getController().getDatabase());
    }

    /** A name declared in the script is offered by the TypeScript engine that the launcher starts. */
    @Test
    void completesANameDeclaredInTheScript() {
        assumeTrue(ShellSources.onPath().isAvailable(), "mongosh is not on the PATH");
        // The TypeScript engine starts in the background; its loading is awaited below for up to
        // 60 seconds.
        t3.utils.typescript.TypeScriptEngine.getInstance().startAsync(null);
        IntelliShellTab tab = openShell("typescript");
        assertTrue(w.waitFor(() -> tab.getController().isRunning(), 30_000), "shell started: " + output(tab));
        assertTrue(w.waitFor(() -> t3.utils.typescript.TypeScriptEngine.getInstance().isLoaded(), 60_000),
                "TypeScript not loaded: " + t3.utils.typescript.TypeScriptEngine.getInstance().getFailure());
        // shippingTotal is declared only in the script text, so only analysis of that text can
        // offer it.
        assertOffered(tab, "var shippingTotal = 1;\nshippingT", "shippingTotal");
    }

    /** Ctrl+Space at the end of the script offers a completion that holds the expected text. */
    private static void assertOffered(IntelliShellTab tab, String script, String expected) {
        EditorHost editor = find(tab, EditorHost.class, e -> true);
        tab.setScript(script);
        // The caret is put at the end of the script, so completion works on the last word typed.
        editor.getViewer().setSelectedRange(script.length(), 0);
        org.eclipse.swt.widgets.Event ctrlSpace = new org.eclipse.swt.widgets.Event();
        ctrlSpace.keyCode = ' ';
        ctrlSpace.character = ' ';
        // MOD1 is Ctrl (Command on macOS); sending Ctrl+Space as a VerifyKey event to the text
        // widget triggers the editor's key binding for completion.
        ctrlSpace.stateMask = org.eclipse.swt.SWT.MOD1;
        ctrlSpace.doit = true;
        editor.getTextWidget().notifyListeners(org.eclipse.swt.custom.ST.VerifyKey, ctrlSpace);
        java.util.List<String> offered = new java.util.ArrayList<>();
        // The popup rows are read again on each poll, since proposals may come late; the last rows
        // read are shown on failure.
        assertTrue(w.waitFor(() -> {
            offered.clear();
            offered.addAll(StandInWindow.popupRows(tab.getShell()));
            return offered.stream().anyMatch(label -> label.contains(expected));
        }, 30_000), "offered: " + offered);
    }

    /** Job 1, the error path: a shell executable that does not exist gives the code's message. */
    @Test
    void aMissingShellExecutableIsReported() {
        // The setting points at a path that does not exist, so starting the shell must fail with
        // the expected message.
        AppSettings.getInstance().setShellExecutable(ShellSources.custom("/nonexistent/bin/mongosh"), false);
        try {
            IntelliShellTab tab = openShell("noshell");
            assertTrue(w.waitFor(() -> output(tab).contains("No valid shell executable available."), 10_000), output(tab));
            assertFalse(tab.getController().isRunning());
        } finally {
            AppSettings.getInstance().setShellExecutable(null, false);
        }
    }

    /** Clearing the raw shell output, from its tool bar and from its context menu. */
    @Test
    void clearsTheRawShellOutput() {
        // The missing executable writes an error to the output at once, which gives text to clear
        // without a working shell.
        AppSettings.getInstance().setShellExecutable(ShellSources.custom("/nonexistent/bin/mongosh"), false);
        try {
            IntelliShellTab tab = openShell("clearing");
            assertTrue(w.waitFor(() -> !output(tab).isBlank(), 10_000));
            click(StandInWindow.toolItem(tab, "Clear raw shell output"));
            // Clearing takes effect at once: the output is empty right after the click, with no
            // wait.
            assertEquals("", output(tab));

            // Running with no shell writes output again, which gives text to clear through the
            // context menu.
            tab.run("db.stats()");
            assertTrue(w.waitFor(() -> !output(tab).isBlank(), 10_000));
            ShellOutputView view = find(tab, ShellOutputView.class, v -> true);
            StandInWindow.contextMenu(view.getSourceViewer().getTextWidget(), "Clear raw shell output");
            assertEquals("", output(tab));
        } finally {
            AppSettings.getInstance().setShellExecutable(null, false);
        }
    }
}
