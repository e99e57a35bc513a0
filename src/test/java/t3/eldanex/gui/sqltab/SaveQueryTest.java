package t3.eldanex.gui.sqltab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.bson.Document;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sharing.QueryResource;
import standin.mongo.MongoStandIn;
import t3.eldanex.gui.store.BookmarkEntry;
import t3.eldanex.gui.store.FolderRegistry;
import t3.utils.bookmarks.HistoryAction;
import t3.utils.editor.text.JsonTextEditor;
import t3.utils.nodes.DocumentLocation;
import testkit.StandInKit;

/**
 * Saving the query of a SQL tab (File &gt; Save query, behind the saved-queries licence check) through its "Save
 * query" dialog into the saved-query store, reading the store again as after a restart, and loading the saved query
 * into another tab.
 */
class SaveQueryTest {

    private static final String SQL = "select name from people where age > 3";
    private static MongoStandIn server;
    private static StandInKit.Window w;

    @BeforeAll
    static void start() throws Exception {
        StandInKit.tempHome();
        server = MongoStandIn.start();
        w = new StandInKit.Window(server);
        w.connection.getDatabase("shop").getCollection("people").insertOne(new Document("name", "Ann").append("age", 5));
    }

    @AfterAll
    static void stop() {
        w.close();
        server.close();
    }

    private static SqlTab openTab() {
        return w.window.runInDataTab(w.window.getTabFolder().getActiveContainer(),
                new DocumentLocation(w.connection, "shop", "people", null), "test");
    }

    private static JsonTextEditor editor(SqlTab tab) {
        return StandInKit.find(tab, JsonTextEditor.class, e -> true);
    }

    @Test
    void savedQuerySurvivesRestartAndLoadsIntoAnotherTab() {
        SqlTab tab = openTab();
        editor(tab).setText(SQL);

        AtomicBoolean blankRefused = new AtomicBoolean();
        StandInKit.whenShellOpens("Save query", dialog -> {
            Text name = StandInKit.find(dialog, Text.class, t -> true);
            Button save = StandInKit.find(dialog, Button.class, b -> b.getText().equals("&Save"));
            name.setText("   ");
            blankRefused.set(!save.isEnabled());
            name.setText("Adults");
            StandInKit.press(dialog, "Save");
        });
        assertTrue(tab.saveQueryWithFeature(HistoryAction.QUERY_SAVE_BUTTON));
        assertTrue(blankRefused.get(), "a blank name was accepted");

        QueryResource saved = FolderRegistry.QUERIES.findChild(FolderRegistry.getRootId(), "Adults", SqlTab.getTabId());
        assertNotNull(saved);
        // the store file read again, as after a restart
        BookmarkEntry reread = new FolderRegistry(null).findById(saved.getUuid());
        assertEquals(SQL, reread.getQueryText());
        assertEquals("people", reread.getTarget().getCollectionName());
        assertTrue(tab.isStoredQuery((t3.eldanex.gui.queries.SavedQuery) FolderRegistry.QUERIES.findById(saved.getUuid())));

        SqlTab other = openTab();
        assertNotEquals(SQL, editor(other).getText());
        other.applyBookmark((t3.eldanex.gui.store.BookmarkItem) reread, false);
        assertEquals(SQL, editor(other).getText());
    }

    @Test
    void savingUnderATakenNameAsksAndOverwrites() {
        SqlTab first = openTab();
        editor(first).setText("select * from people");
        StandInKit.whenShellOpens("Save query", dialog -> {
            StandInKit.find(dialog, Text.class, t -> true).setText("Everyone");
            StandInKit.press(dialog, "Save");
        });
        assertTrue(first.saveQueryWithFeature(HistoryAction.QUERY_SAVE_BUTTON));

        SqlTab second = openTab();
        editor(second).setText("select name from people");
        AtomicBoolean asked = new AtomicBoolean();
        StandInKit.whenShellOpens("Save query", dialog -> {
            StandInKit.whenShellOpens("Name already in use", confirm -> {
                asked.set(true);
                StandInKit.press(confirm, "Overwrite");
            });
            StandInKit.find(dialog, Text.class, t -> true).setText("everyone");
            StandInKit.press(dialog, "Save");
        });
        assertTrue(second.saveQueryWithFeature(HistoryAction.QUERY_SAVE_BUTTON));
        assertTrue(asked.get(), "a taken name was not confirmed");
        long named = FolderRegistry.QUERIES.getChildren(FolderRegistry.getRootId()).stream()
                .filter(entry -> entry.getName().equalsIgnoreCase("everyone")).count();
        assertEquals(1, named);
        QueryResource kept = FolderRegistry.QUERIES.findChild(FolderRegistry.getRootId(), "Everyone", SqlTab.getTabId());
        assertEquals("select name from people", FolderRegistry.QUERIES.findById(kept.getUuid()).getQueryText());
    }
}
