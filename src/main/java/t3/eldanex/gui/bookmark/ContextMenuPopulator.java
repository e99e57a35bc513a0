/*
 * Builds a query browser's context menu by visiting the clicked node. Local-resource, hashed and
 * folder nodes get the new query and new folder items, and folders may also get Delete. Saved
 * queries get Open, plus Edit, Duplicate and Delete depending on the ShellOwnership flags and
 * folderOrLocked. Each item runs its action through the browser when it is selected. Items are
 * appended to the given menu in visit order, so one populator fills one menu for one node.
 */
package t3.eldanex.gui.bookmark;

import java.util.function.BiConsumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import app.eldanex.gui.AppWindow;
import app.explorer.tree.BookmarkItem;
import app.explorer.tree.HashedNode;
import app.explorer.tree.LocalResourcesNode;
import app.explorer.tree.NodeVisitor;
import app.explorer.tree.ResourceItem;
import app.utils.AppRuntime;
import app.utils.Feature;
import t3.eldanex.gui.folders.Folder;
import t3.utils.bookmarks.HistoryAction;
import t3.utils.bookmarks.QueryFolderActions;
import t3.utils.bookmarks.QueryOpenSource;
import t3.utils.bookmarks.QueryTabType;
import t3.utils.telemetry.Telemetry;

/**
 * Fills a query browser's context menu for the node it visits: open, edit, duplicate and delete
 * for saved queries; new query and new folder for folders. Changing actions are left out while a
 * folder or a locked query is selected.
 */
class ContextMenuPopulator implements NodeVisitor {

    private final BookmarkBrowser browser;
    private final Menu menu;
    /**
     * Only the Edit item checks this flag; Duplicate and Delete check ownership.locked instead.
     */
    private final boolean folderOrLocked;
    private final ShellOwnership ownership;

    ContextMenuPopulator(BookmarkBrowser browser, Menu menu, boolean folderOrLocked, ShellOwnership ownership) {
        this.browser = browser;
        this.menu = menu;
        this.folderOrLocked = folderOrLocked;
        this.ownership = ownership;
    }

    @Override
    public void visitLocalResources(LocalResourcesNode node) {
        addFolderItems(node);
    }

    @Override
    public void visitHashedNode(HashedNode node) {
        addFolderItems(node);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void visitBookmark(BookmarkItem bookmark) {
        if (bookmark.isFolder()) {
            addFolderItems(bookmark);
            // A folder is deleted through the same selected-deletion path as queries, and on
            // success the selection moves to the root folder because the deleted one is gone.
            if (ownership.deletable) {
                new MenuItem(menu, SWT.SEPARATOR);
                item("&Delete", () -> {
                    if (browser.deleteSelectedBookmarks()) {
                        browser.selectRootFolder();
                    }
                });
            }
            // Folders get no Open or Edit items.
            return;
        }
        MenuItem open = item("&Open " + bookmark.getBookmarkType(), () -> {
            // Nothing is opened when the feature prompt returns false.
            if (!AppRuntime.promptForFeature(browser.getShell(), Feature.SAVED_QUERIES_AND_HISTORY)) {
                return;
            }
            // The details load asynchronously and the callback may run off the UI thread, so the
            // dialog is posted to the display thread; its result, which is -1 when nothing was
            // opened, goes to telemetry as a tab type.
            bookmark.loadDetails().thenAccept(definition -> browser.getDisplay().asyncExec(() -> {
                int tab = new ApplyBookmarkDialog(AppWindow.getShell(), definition).open();
                Telemetry.INSTANCE.logBookmarkApplied(QueryTabType.fromOrdinal(tab), QueryOpenSource.QUERY_MANAGER_CONTEXT_MENU);
            }));
        });
        // Makes Open the default item of the menu.
        menu.setDefaultItem(open);
        if (!folderOrLocked && ownership.canEdit) {
            item("&Edit " + bookmark.getBookmarkType(), () -> Telemetry.INSTANCE.logEditBookmarkOpenedAndBookmarkEdited(
                    browser.getManagerType(), HistoryAction.QUERIES_CONTEXT_MENU, browser.editBookmark(bookmark)));
        }
        // Locked queries never get Duplicate or Delete.
        if (ownership.deletable && !ownership.locked) {
            item("D&uplicate", browser::duplicateBookmarks);
            new MenuItem(menu, SWT.SEPARATOR);
            item("&Delete", () -> {
                if (browser.deleteSelectedBookmarks()) {
                    browser.selectRootFolder();
                }
            });
        }
    }

    private void addFolderItems(ResourceItem folder) {
        // Creating items inside a node needs write access and exactly one selected node; otherwise
        // the node gets no creation items.
        if (!ownership.writable || !ownership.singleSelection) {
            return;
        }
        item("New &query...", () -> {
            if (browser.createBookmark(folder)) {
                // Telemetry is logged only when createBookmark reports that a query was created.
                Telemetry.INSTANCE.logBookmarkAdded(browser.getManagerType(), HistoryAction.NEW_QUERY_CONTEXT_MENU);
            }
        });
        item("New &folder...", () -> QueryFolderActions.addFolder(folder, browser.getShell(),
                (BiConsumer<Boolean, Folder>) (created, newFolder) -> {
                    // The new folder is selected by its id only when it was created and is not
                    // null.
                    if (created && newFolder != null) {
                        browser.selectFolderById(newFolder.getId());
                    }
                }));
    }

    /**
     * Adds a push item that runs the action when selected and returns it, so callers can adjust it
     * further, as Open is made the default item.
     */
    private MenuItem item(String text, Runnable action) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(text);
        item.addListener(SWT.Selection, event -> action.run());
        return item;
    }
}
