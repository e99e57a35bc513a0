/*
 * Adds a local Git repository to My Resources. The user picks a folder, GitService registers it on
 * a worker thread, and the outcome is reported back on the pane's UI thread.
 */
package t3.eldanex.gui.sidebar;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.DirectoryDialog;

import t3.git.GitService;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.swt.SwtUtils;

/**
 * "Add a new local repository": asks for a folder, adds it as a local Git repository of My
 * Resources off the UI thread, then refreshes the pane.
 */
class AddRepoListener extends SelectionAdapter {

    final ResourcesPane owner;

    AddRepoListener(ResourcesPane owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        DirectoryDialog dialog = new DirectoryDialog(owner.getShell());
        dialog.setText("Add local repository");
        dialog.setMessage("Choose the folder of the local repository");
        String path = dialog.open();
        // A cancelled dialog returns null, and nothing happens.
        if (path == null) {
            return;
        }
        File folder = new File(path);
        // Registration runs through supplyAsync's default executor, off the UI thread.
        CompletableFuture.supplyAsync(() -> GitService.addLocalRepository(folder))
                .whenComplete((repository, error) -> SwtUtils.runAsync(owner, () -> {
                    if (error != null) {
                        MessageDialogs.showThrowableDialog(owner.getShell(), "Add local repository", error);
                    } else {
                        owner.refresh();
                    }
                }));
    }
}
