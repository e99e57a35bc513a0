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
    }

    /** Answers the connection dialog by choosing the database in its tree. */
    private static void chooseDatabase(Shell dialog, String database) {
        Tree tree = find(dialog, Tree.class, t -> true);
        for (TreeItem connection : tree.getItems()) {
            connection.setExpanded(true);
            for (TreeItem item : connection.getItems()) {
                if (database.equals(item.getText())) {
                    tree.setSelection(item);
                    Event e = new Event();
                    e.item = item;
                    tree.notifyListeners(SWT.Selection, e);
                }
            }
        }
        press(dialog, "OK");
    }

    @Test
    void runsTheScriptOnEachChosenDatabase() throws Exception {
        assumeTrue(ShellSources.onPath().isAvailable(), "mongosh is not on the PATH");
        w.connection.getDatabase("alpha").getCollection("seed").insertOne(new Document("x", 1));
        w.connection.getDatabase("beta").getCollection("seed").insertOne(new Document("x", 1));
        ConnectionManager.getInstance().save(w.connection.getConfig());

        IntelliShellScriptJob job = new IntelliShellScriptJob("two databases", null);
        job.launchEditor(null);
        HistoryItem editor = (HistoryItem) w.window.getTabFolder().getActiveContainer().getSelection().getControl();

        w.answering(() -> click(toolItem(editor, "Add unit")), dialog -> chooseDatabase(dialog, "alpha"));
        find(editor, StyledText.class, t -> true).setText("db.items.insertOne({from: db.getName()}); print('done ' + db.getName())");
        w.answering(() -> click(toolItem(editor, "Add unit")), dialog -> chooseDatabase(dialog, "beta"));
        assertEquals(2, editor.getScriptJob().getUnits().size());

        click(toolItem(editor, "Run"));
        assertTrue(w.waitFor(() -> w.connection.getDatabase("alpha").getCollection("items").countDocuments() == 1
                && w.connection.getDatabase("beta").getCollection("items").countDocuments() == 1, 60_000), "the script ran on both databases");
        assertEquals("alpha", w.connection.getDatabase("alpha").getCollection("items").find().first().get("from"));
        assertEquals("beta", w.connection.getDatabase("beta").getCollection("items").find().first().get("from"));
        ScriptUnit second = (ScriptUnit) job.getScriptJob().getUnits().get(1);
        assertTrue(w.waitFor(() -> {
            try {
                return Files.readString(Path.of(second.getTargetFilePath())).contains("done beta");
            } catch (Exception e) {
                return false;
            }
        }, 10_000), "the shell's output is written to the unit's file");
    }
}
