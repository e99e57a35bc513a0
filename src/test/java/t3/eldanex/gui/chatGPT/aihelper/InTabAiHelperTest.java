/*
 * Exercises the AI helper pane that a collection tab builds when the aiHelperLegacy flag is on,
 * against an AiStandIn server answering as query-writer. The flag is set through a system property
 * before FeatureFlag.init, then turned off and cleared in stop. The test opens shop.people,
 * unchecks the city field in the Review prompt data dialog and asks a question through
 * sendQuestion. It then checks the request the server received, applies the answer's query with
 * Change query, and compares the tab's filter.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.eldanex.gui.StandInWindow;
import app.utils.FeatureFlag;
import standin.ai.AiStandIn;
import t3.eldanex.gui.CollectionViewer;
import t3.utils.nodes.DocumentLocation;

/**
 * The AI helper of a collection tab (the pane the tab builds when the legacy helper flag is on; showing it and
 * sending a question ask for the licence, so the test starts behind those checks): the prompt data is reviewed and
 * a field left out, the question reaches the AI stand-in with the picked fields, and the answer's query is put into
 * the tab's query.
 */
class InTabAiHelperTest {

    /**
     * Server shared by the class, started in start and closed in stop after the window.
     */
    private static AiStandIn ai;
    private static StandInWindow w;

    @BeforeAll
    static void start() throws Exception {
        StandInWindow.useTempHome();
        // Set before init, which reads the property, so the window opened afterwards builds the
        // legacy pane.
        System.setProperty("3t.featureFlags", "aiHelperLegacy=true");
        FeatureFlag.init();
        ai = StandInWindow.startAi("query-writer");
        w = StandInWindow.open();
        List<Document> people = new ArrayList<>();
        // Five people aged 20, 25, 30, 35 and 40, all in Oslo, so the sampled fields include name,
        // age and city, and age > 30 matches two of them.
        for (int i = 0; i < 5; i++) {
            people.add(new Document("name", "person " + i).append("age", 20 + i * 5).append("city", "Oslo"));
        }
        w.connection.getDatabase("shop").getCollection("people").insertMany(people);
    }

    @AfterAll
    static void stop() {
        w.close();
        ai.close();
        // Set to false and re-initialised before the property is cleared, so later tests no longer
        // get the legacy pane.
        System.setProperty("3t.featureFlags", "aiHelperLegacy=false");
        FeatureFlag.init();
        System.clearProperty("3t.featureFlags");
    }

    /** The last tool item in the pane that passes the test (the newest message's, for message actions). */
    private static ToolItem toolItem(AiHelpComposite pane, java.util.function.Predicate<ToolItem> test) {
        // found is overwritten on every match, so the last match across all toolbars wins; the
        // result is null when nothing matches.
        ToolItem found = null;
        for (ToolBar bar : StandInWindow.findAll(pane, ToolBar.class, x -> true)) {
            for (ToolItem item : bar.getItems()) {
                if (test.test(item)) {
                    found = item;
                }
            }
        }
        return found;
    }

    @Test
    void questionWithPickedFieldsIsAnsweredIntoTheQuery() {
        CollectionViewer tab = w.window.openTab(new DocumentLocation(w.connection, "shop", "people", null), "test");
        AiHelpComposite pane = StandInWindow.find(tab, AiHelpComposite.class, p -> true);
        assertNotNull(pane, "the collection tab built no AI helper");

        // "Review prompt data": the sampled fields of the collection; "city" is left out
        AtomicReference<List<String>> offered = new AtomicReference<>();
        List<String> seen = w.withDialogs(() -> {
            toolItem(pane, i -> "Review prompt data".equals(i.getText())).notifyListeners(SWT.Selection, new Event());
            // Waits until the dialog handler has recorded the fields, so the dialog has been
            // handled before withDialogs returns.
            w.waitFor(() -> offered.get() != null, 10_000);
        }, dialog -> {
            Tree tree = StandInWindow.find(dialog, Tree.class, t -> true);
            List<String> fields = new ArrayList<>();
            for (TreeItem collection : tree.getItems()) {
                for (TreeItem field : collection.getItems()) {
                    fields.add(field.getText());
                    // setChecked fires no event by itself, so a Selection event with detail CHECK
                    // for that item is sent by hand.
                    if (field.getText().startsWith("city")) {
                        field.setChecked(false);
                        Event event = new Event();
                        event.item = field;
                        event.detail = SWT.CHECK;
                        tree.notifyListeners(SWT.Selection, event);
                    }
                }
            }
            offered.set(fields);
            StandInWindow.press(dialog, "OK");
        });
        // The first dialog must be Review prompt data, and the handler must have run.
        assertTrue(offered.get() != null && seen.get(0).startsWith("Review prompt data"), "prompt data not offered");
        assertTrue(offered.get().stream().anyMatch(f -> f.startsWith("age")), offered.get().toString());

        // the question, as Send asks it once the licence check passed
        pane.setQuestion("Find people with age greater than 30");
        w.pump();
        pane.sendQuestion();
        // The reply is awaited by a Change query tool item appearing, for up to 15 seconds.
        assertTrue(w.waitFor(() -> toolItem(pane, i -> "Change query".equals(i.getToolTipText())) != null, 15_000),
                "no answer with a query");
        String request = ai.getLastRequest();
        assertTrue(request.contains("age greater than 30"), request);
        assertTrue(request.contains("age"), request);
        // city was unchecked in the dialog, so the request must not mention it.
        assertFalse(request.contains("city"), "a field left out was sent: " + request);

        // the answer's "Change query" (the steps note before it has one too)
        toolItem(pane, i -> "Change query".equals(i.getToolTipText())).notifyListeners(SWT.Selection, new Event());
        // toolItem's last-match rule picked the newest message's Change query; the tab's query
        // must then parse to {age: {$gt: 30}}.
        w.pump();
        assertEquals(new Document("age", new Document("$gt", 30)), Document.parse(tab.getQueryText()));
    }
}
