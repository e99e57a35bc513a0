/*
 * Drives the main window through one StandInWindow shared by both tests, with the databases alpha
 * and beta seeded once. The first test builds an IntelliShell script job in its editor, adds one
 * unit per database through the connection dialog, runs it, and checks both the writes on the
 * server and the second unit's output file. The second test opens the editor through the feature
 * gate and expects Save task to be refused with a licence dialog. It then saves the task through
 * TaskRegistry directly, finds it in the Tasks view and runs it from the tree's context menu. Both
 * tests first register the window's connection with ConnectionManager and are skipped when no
 * shell is found on the PATH.
 */
package t3.eldanex.gui.connselect;

import static app.eldanex.gui.StandInWindow.click;
import static app.eldanex.gui.StandInWindow.find;
import static app.eldanex.gui.StandInWindow.press;
import static app.eldanex.gui.StandInWindow.toolItem;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.eldanex.gui.StandInWindow;
import app.utils.connman.ConnectionManager;
import t3.eldanex.gui.connselect.model.ScriptUnit;
import t3.utils.shells.ShellSources;
import task.model.IntelliShellScriptJob;

/** Issue 9, job 4: an IntelliShell script task with a unit on each of two databases. */
class IntelliShellScriptTaskTest {

    @AutoClose
    private static StandInWindow w;

    @BeforeAll
    static void openWindow() throws Exception {
        w = StandInWindow.openInTempHome();
        // the databases the units run on (the connection dialog lists those it found first)
        w.connection.getDatabase("alpha").getCollection("seed").insertOne(new Document("x", 1));
        w.connection.getDatabase("beta").getCollection("seed").insertOne(new Document("x", 1));
    }

    /** Answers the connection dialog by choosing the database in its tree. */
    private static void chooseDatabase(Shell dialog, String database) {
        Tree tree = find(dialog, Tree.class, t -> true);
        for (TreeItem connection : tree.getItems()) {
            connection.setExpanded(true);
            for (TreeItem item : connection.getItems()) {
                if (database.equals(item.getText())) {
                    tree.setSelection(item);
                    // setSelection alone sends no event in SWT, so a Selection event carrying the
                    // item is sent by hand, as a click would send it.
                    Event e = new Event();
                    e.item = item;
                    // There is no break, so if several connections list the database, each match
                    // is selected in turn and the last one stays selected.
                    tree.notifyListeners(SWT.Selection, e);
                }
            }
        }
        press(dialog, "OK");
    }

    @Test
    void runsTheScriptOnEachChosenDatabase() throws Exception {
        // The test is skipped rather than failed when no shell is available to run the script.
        assumeTrue(ShellSources.onPath().isAvailable(), "mongosh is not on the PATH");
        ConnectionManager.getInstance().save(w.connection.getConfig());

        IntelliShellScriptJob job = new IntelliShellScriptJob("two databases", null);
        // The editor opens in the active tab, so the control of that tab's selected item is taken
        // as the editor.
        job.launchEditor(null);
        HistoryItem editor = (HistoryItem) w.window.getTabFolder().getActiveContainer().getSelection().getControl();

        // answering runs the action and hands the dialog that the action opens to the callback,
        // which chooses alpha and confirms.
        w.answering(() -> click(toolItem(editor, "Add unit")), dialog -> chooseDatabase(dialog, "alpha"));
        // The script records db.getName(), so each unit's write and printout show which database
        // it ran on.
        find(editor, StyledText.class, t -> true).setText("db.items.insertOne({from: db.getName()}); print('done ' + db.getName())");
        w.answering(() -> click(toolItem(editor, "Add unit")), dialog -> chooseDatabase(dialog, "beta"));
        // One unit for each chosen database.
        assertEquals(2, editor.getScriptJob().getUnits().size());

        click(toolItem(editor, "Run"));
        // Polls for up to 60 s; exactly one document in each database means each unit ran once.
        assertTrue(w.waitFor(() -> w.connection.getDatabase("alpha").getCollection("items").countDocuments() == 1
                && w.connection.getDatabase("beta").getCollection("items").countDocuments() == 1, 60_000), "the script ran on both databases");
        assertEquals("alpha", w.connection.getDatabase("alpha").getCollection("items").find().first().get("from"));
        assertEquals("beta", w.connection.getDatabase("beta").getCollection("items").find().first().get("from"));
        // The units are read back from the job rather than from the editor, and the second unit is
        // the one on beta.
        ScriptUnit second = (ScriptUnit) job.getScriptJob().getUnits().get(1);
        assertTrue(w.waitFor(() -> {
            try {
                // The output file may not exist yet or may be half written, so any read failure
                // counts as "not yet" until the 10 s wait runs out.
                return Files.readString(Path.of(second.getTargetFilePath())).contains("done beta");
            } catch (Exception e) {
                return false;
            }
        }, 10_000), "the shell's output is written to the unit's file");
    }

    /**
     * Tasks &gt; New task &gt; IntelliShell Script opens the task editor; File &gt; Save &gt; Save task offers the Tasks
     * licence (declined); the task as saved behind that check is listed in the Tasks view, whose Run now runs it.
     */
    @Test
    void newScriptTaskIsSavedListedAndRunFromTheTasksView() {
        assumeTrue(ShellSources.onPath().isAvailable(), "mongosh is not on the PATH");
        ConnectionManager.getInstance().save(w.connection.getConfig());
        // The editor opens in the current tab, and the call is expected to report success with
        // true.
        assertTrue(w.window.openInCurrentTab(t3.task.feature.FeatureGate.INTELLISHELL_SCRIPT));
        HistoryItem editor = (HistoryItem) w.window.getTabFolder().getActiveContainer().getSelection().getControl();
        w.answering(() -> click(toolItem(editor, "Add unit")), dialog -> chooseDatabase(dialog, "alpha"));
        find(editor, StyledText.class, t -> true).setText("db.fromtask.insertOne({from: 'task'})");

        org.eclipse.swt.widgets.Menu save = w.menuItem("File", "Save").getMenu();
        // A Show event is sent first, as opening the menu would send it, before the menu's items
        // are read.
        save.notifyListeners(SWT.Show, new Event());
        // '&' is stripped because menu texts carry mnemonic markers.
        org.eclipse.swt.widgets.MenuItem saveTask = java.util.List.of(save.getItems()).stream()
                .filter(m -> m.getText().replace("&", "").startsWith("Save task")).findFirst().orElseThrow();
        java.util.List<String> seen = w.withDialogs(() -> saveTask.notifyListeners(SWT.Selection, new Event()));
        // The first dialog seen must be the licence refusal, so the GUI save does not go through.
        assertTrue(!seen.isEmpty() && seen.get(0).startsWith("Feature not available"), seen.toString());

        // The task is built from a copy of the editor's job and saved through the registry,
        // standing for a save that passed the licence check.
        IntelliShellScriptJob task = new IntelliShellScriptJob("Seed alpha", editor.getScriptJob().copy());
        t3.tasks.TaskRegistry.getInstance().save(task, null);
        t3.tasks.model.TaskState view = w.window.getCurrentTabState();
        w.pump();
        Tree tree = find(view, Tree.class, x -> true);
        // The tree row is matched by identity on its data, so it must hold this very task object.
        TreeItem item = java.util.List.of(tree.getItems()).stream().filter(i -> i.getData() == task).findFirst()
                .orElseThrow(() -> new AssertionError("the task is not listed"));
        tree.setSelection(item);
        tree.getMenu().notifyListeners(SWT.Show, new Event());
        java.util.List.of(tree.getMenu().getItems()).stream().filter(m -> m.getText().replace("&", "").startsWith("Run now"))
                .findFirst().orElseThrow().notifyListeners(SWT.Selection, new Event());
        assertTrue(w.waitFor(() -> w.connection.getDatabase("alpha").getCollection("fromtask").countDocuments() == 1, 60_000),
                "the task ran on the server");
        // The view, the editor and the registry entry are removed so that the shared window and
        // registry carry nothing into the other test.
        view.dispose();
        editor.dispose();
        t3.tasks.TaskRegistry.getInstance().remove(task.getId());
    }
}
