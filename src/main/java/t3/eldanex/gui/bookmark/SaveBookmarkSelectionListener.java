/*
 * On a click, starts adding a folder for the controller's current item and, if a folder was
 * created, selects it in the controller by its id. Without a controller or a current item, nothing
 * happens.
 */
package t3.eldanex.gui.bookmark;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.eldanex.gui.AppWindow;
import t3.eldanex.gui.folders.Folder;
import app.explorer.tree.ResourceItem;
import t3.utils.bookmarks.QueryFolderActions;

class SaveBookmarkSelectionListener extends SelectionAdapter {

    final BookmarkTab host;


    SaveBookmarkSelectionListener(BookmarkTab host) {
        this.host = host;
    }


    @SuppressWarnings("unchecked")
    @Override
    public void widgetSelected(SelectionEvent e) {
        if (host.queryTargetController == null) {
            return;
        }
        ResourceItem item = host.queryTargetController.getCurrentItem();
        // Holds the folder handed to the addFolder callback so it can be read after addFolder
        // returns, since the lambda cannot assign a plain local.
        AtomicReference<Folder> folderResult = new AtomicReference<>();
        if (item != null) {
            host.queryTargetController.revealItem(item);
            QueryFolderActions.addFolder(item, AppWindow.getShell(),
                    (BiConsumer<Boolean, Folder>) (created, folder) -> {
                if (created) {
                    folderResult.set(folder);
                }
            });
        }
        // The folder is selected only if the callback has already stored it when addFolder
        // returns; a callback with created false leaves it empty.
        if (folderResult.get() != null) {
            host.queryTargetController.selectFolderById(folderResult.get().getId());
        }
    }
}
