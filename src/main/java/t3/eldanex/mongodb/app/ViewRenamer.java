/*
 * Runs an interactive view rename. It checks that the view, its database and its connection are
 * present, then asks the user for a new name, prefilled with the current one. A name already used
 * by a view in that database is rejected. Otherwise a RenameViewTask goes to TaskRunner together
 * with a ShellOwnership built from the same values.
 */
package t3.eldanex.mongodb.app;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.jetbrains.annotations.NotNull;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection;
import t3.utils.mongo.tasks.DbTask;
import t3.utils.tasks.background.TaskRunner;
import t3.utils.tree.ContainerNode;
import t3.utils.tree.TableEditorPage;

public class ViewRenamer {

    static void renameView(AppWindow appWindow, TableEditorPage view) {
        // A null view returns without any message, unlike a missing database or connection below.
        if (view == null)
            return;
        ContainerNode db = view.getDatabase();
        if (db == null) {
            appWindow.showCollectionError(new Exception("Couldn't determine database of this view"));
            return;
        }
        Connection connection = view.getConnection();
        if (connection == null) {
            appWindow.showCollectionError(new Exception("Currently not connected"));
            return;
        }
        InputDialog dialog = new InputDialog(AppWindow.getShell(), "Rename View", "Rename view '" + db.getName() + "." + view.getName() + "' to:", view.getName(), null);
        if (dialog.open() != Window.OK)
            return;
        String newName = dialog.getValue();
        if (null != db.findView(newName)) {
            appWindow.showCollectionError(new Exception("A view with the name '" + newName + "' already exists."));
            return;
        }

        // The duplicate check above runs on the UI thread against db's view list before this task
        // starts, so the server itself is not consulted for it.
        TaskRunner.execute(buildRenameTask(view, connection, db, newName), null, new ShellOwnership(view, newName, appWindow, connection, db));
    }

    @NotNull
    private static DbTask buildRenameTask(TableEditorPage view, Connection connection, ContainerNode db, String newName) {
        return new RenameViewTask(connection, db, view, newName);
    }
}
