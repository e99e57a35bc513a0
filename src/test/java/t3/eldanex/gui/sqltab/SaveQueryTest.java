/*
 * Saves a SQL tab's query through its Save query dialog and reads the saved-query store back. Both
 * tests share one StandInWindow in a temporary home, seeded with one person document, and open
 * fresh SQL tabs with openTab(). Each save runs saveQueryWithFeature inside withDialogs, whose
 * handlers fill the dialogs in the order they appear. The first test also rereads the store from
 * file and loads the entry into a second tab; the second checks that a name differing only in case
 * asks before overwriting.
 */
package t3.eldanex.gui.sqltab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.bson.Document;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.eldanex.gui.StandInWindow;
import sharing.QueryResource;
import t3.eldanex.gui.store.BookmarkEntry;
import t3.eldanex.gui.store.FolderRegistry;
import t3.utils.bookmarks.HistoryAction;
import t3.utils.editor.text.JsonTextEditor;
import t3.utils.nodes.DocumentLocation;

/**
 * Saving the query of a SQL tab (File &gt; Save query, behind the saved-queries licence check) through its "Save
 * query" dialog into the saved-query store, reading the store again as after a restart, and loading the saved query
 * into another tab.
 */
class SaveQueryTest {

    private static final String SQL = "select name from people where age > 3";
    @AutoClose
    private static StandInWindow w;

    @BeforeAll
    static void start() throws Exception {
        w = StandInWindow.openInTempHome();
        w.connection.getDatabase("shop").getCollection("people").insertOne(new Document("name", "Ann").append("age", 5));
    }

    private static SqlTab openTab() {
        // Opens a SQL tab on shop.people in the active container; every call gives a new tab.
        return w.window.runInDataTab(w.window.getTabFolder().getActiveContainer(),
                new DocumentLocation(w.connection, "shop", "people", null), "test");
    }

    private static JsonTextEditor editor(SqlTab tab) {
        return StandInWindow.find(tab, JsonTextEditor.class, e -> true);
    }

    @Test
    void savedQuerySurvivesRestartAndLoadsIntoAnotherTab() {
        SqlTab tab = openTab();
        editor(tab).setText(SQL);

        AtomicBoolean blankRefused = new AtomicBoolean();
        // One-slot arrays hold results set inside the lambdas, which can capture only effectively
        // final variables.
        boolean[] done = new boolean[1];
        w.withDialogs(() -> done[0] = tab.saveQueryWithFeature(HistoryAction.QUERY_SAVE_BUTTON), dialog -> {
            Text name = StandInWindow.find(dialog, Text.class, t -> true);
            Button save = StandInWindow.find(dialog, Button.class, b -> b.getText().equals("&Save"));
            // A whitespace-only name must leave Save disabled, and that state is recorded before a
            // valid name is typed.
            name.setText("   ");
            blankRefused.set(!save.isEnabled());
            name.setText("Adults");
            StandInWindow.press(dialog, "Save");
        });
        // The save must report success as well as accept the valid name.
        assertTrue(done[0]);
        assertTrue(blankRefused.get(), "a blank name was accepted");

        // Looked up under the root folder by name and the SQL tab's id.
        QueryResource saved = FolderRegistry.QUERIES.findChild(FolderRegistry.getRootId(), "Adults", SqlTab.getTabId());
        assertNotNull(saved);
        // the store file read again, as after a restart
        BookmarkEntry reread = new FolderRegistry(null).findById(saved.getUuid());
        assertEquals(SQL, reread.getQueryText());
        assertEquals("people", reread.getTarget().getCollectionName());
        // The tab must recognise the stored entry with the same uuid as a stored query.
        assertTrue(tab.isStoredQuery((t3.eldanex.gui.queries.SavedQuery) FolderRegistry.QUERIES.findById(saved.getUuid())));

        SqlTab other = openTab();
        // The new tab must start with different text, or the check after applyBookmark would prove
        // nothing.
        assertNotEquals(SQL, editor(other).getText());
        other.applyBookmark((t3.eldanex.gui.store.BookmarkItem) reread, false);
        assertEquals(SQL, editor(other).getText());
    }

    @Test
    void savingUnderATakenNameAsksAndOverwrites() {
        SqlTab first = openTab();
        editor(first).setText("select * from people");
        // Index 0 holds the first save's result and index 1 the second's.
        boolean[] saved = new boolean[2];
        w.withDialogs(() -> saved[0] = first.saveQueryWithFeature(HistoryAction.QUERY_SAVE_BUTTON), dialog -> {
            StandInWindow.find(dialog, Text.class, t -> true).setText("Everyone");
            StandInWindow.press(dialog, "Save");
        });
        assertTrue(saved[0]);

        SqlTab second = openTab();
        editor(second).setText("select name from people");
        AtomicBoolean asked = new AtomicBoolean();
        w.withDialogs(() -> saved[1] = second.saveQueryWithFeature(HistoryAction.QUERY_SAVE_BUTTON), dialog -> {
            // "everyone" differs from the saved "Everyone" only in case, and it must still count
            // as taken.
            StandInWindow.find(dialog, Text.class, t -> true).setText("everyone");
            StandInWindow.press(dialog, "Save");
        }, confirm -> {
            asked.set(confirm.getText().startsWith("Name already in use"));
            StandInWindow.press(confirm, "Overwrite");
        });
        assertTrue(saved[1]);
        assertTrue(asked.get(), "a taken name was not confirmed");
        // Exactly one entry under the root matches the name when case is ignored, so the overwrite
        // replaced the entry rather than adding one.
        long named = FolderRegistry.QUERIES.getChildren(FolderRegistry.getRootId()).stream()
                .filter(entry -> entry.getName().equalsIgnoreCase("everyone")).count();
        assertEquals(1, named);
        QueryResource kept = FolderRegistry.QUERIES.findChild(FolderRegistry.getRootId(), "Everyone", SqlTab.getTabId());
        // The kept entry holds the second tab's query.
        assertEquals("select name from people", FolderRegistry.QUERIES.findById(kept.getUuid()).getQueryText());
    }
}
