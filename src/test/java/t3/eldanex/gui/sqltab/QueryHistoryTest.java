/*
 * Checks the SQL tab's query history from recording to reloading. A query is added to
 * SqlHistoryStore and read back through a fresh HistoryStore("sql"), as after a restart. The
 * history dialog is then built by reflection, skipping the licence check that openHistory()
 * performs, and its Load button must put the query into the tab's editor. One StandInWindow in a
 * temporary home serves the class and is closed by @AutoClose.
 */
package t3.eldanex.gui.sqltab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.time.Instant;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.eldanex.gui.StandInWindow;
import t3.eldanex.gui.history.HistoryStore;
import t3.utils.bookmarks.QueryHistoryDialog;
import t3.utils.editor.text.JsonTextEditor;
import t3.utils.nodes.DocumentLocation;

/**
 * The query history of a SQL tab: what the tab records when a query runs (after the SQL licence check) is listed by
 * the history dialog that "Query history" opens (after the saved-queries check), survives a restart of the store,
 * and an entry loads back into the tab.
 */
class QueryHistoryTest {

    @AutoClose
    private static StandInWindow w;

    @BeforeAll
    static void start() throws Exception {
        w = StandInWindow.openInTempHome();
    }

    @Test
    void historyListsWhatRanAndReloadsAnEntry() throws Exception {
        // System.nanoTime() modulo 1000 varies the text between runs, so an entry left by an
        // earlier run is unlikely to match.
        String sql = "select name from people where age = " + System.nanoTime() % 1000;
        SqlHistoryStore.getInstance().add(new SqlQuery(sql, Instant.now()));
        assertEquals(sql, new HistoryStore("sql").getEntries().get(0).getQueryText(), "not kept after a restart");

        SqlTab tab = w.window.runInDataTab(w.window.getTabFolder().getActiveContainer(),
                new DocumentLocation(w.connection, "shop", "people", null), "test");
        // the dialog openHistory() builds once its licence check passed
        Method create = SqlTab.class.getDeclaredMethod("createQueryDialog", boolean.class);
        create.setAccessible(true);
        QueryHistoryDialog dialog = (QueryHistoryDialog) create.invoke(tab, true);
        // A non-blocking open lets the test keep driving the dialog instead of waiting for it to
        // close.
        dialog.setBlockOnOpen(false);
        // its saved-queries pane asks for the licence again on each selection: those prompts are declined
        Runnable stopDeclining = w.declineLicencePrompts();
        dialog.open();
        try {
            Shell shell = dialog.getShell();
            Table table = StandInWindow.find(shell, Table.class, t -> true);
            // Rows may fill in after opening; within five seconds the first must mention the
            // people collection.
            assertTrue(w.waitFor(() -> table.getItemCount() > 0 && table.getItem(0).getText(0).contains("people"),
                    5000), "history not listed");
            table.setSelection(0);
            StandInWindow.press(shell, "Load");
            // Processes pending events so the loaded text reaches the editor before it is read.
            w.pump();
            assertEquals(sql, StandInWindow.find(tab, JsonTextEditor.class, e -> true).getText());
        } finally {
            // The dialog is closed and the declining stopped even when an assertion fails, so
            // neither lingers in the shared window.
            dialog.close();
            stopDeclining.run();
        }
    }
}
