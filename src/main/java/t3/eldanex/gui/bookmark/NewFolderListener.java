/*
 * On a selection event, creates a folder as a child of the folder selected in a FolderView's tree
 * and stores it with FolderRegistry. Only after a successful save are the tree and layout
 * refreshed and the new folder selected.
 */
package t3.eldanex.gui.bookmark;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.folders.Folder;
import t3.eldanex.gui.store.FolderRegistry;

class NewFolderListener extends SelectionAdapter {
    // ========================= Fields =========================

    final FolderView       panel;
    final Composite container;

    // ========================= Constructors =========================

    NewFolderListener(FolderView panel, Composite container) {
        this.panel     = panel;
        this.container = container;
    }

    // ========================= Selection Listener life cycle =========================

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Without a tree or a selected node there is no parent, so nothing is created.
        if (panel.folderTree == null || panel.folderTree.getSelectedNode() == null) return;

        String baseName = "New Folder";

        UUID parent = panel.getFolderId(panel.folderTree.getSelectedNode());
        assert parent != null;
        // The name comes from the parent id and the base name "New Folder".
        String name = panel.uniqueName(parent, baseName);
        Folder folder = new Folder(name, Instant.now());
        folder.setParentId(parent);
        // When the save fails, the tree, layout and selection are left unchanged.
        if (FolderRegistry.save(folder, false)) {
            panel.folderTree.refresh();
            // Passing true twice lays out the container and all of its descendants again.
            container.layout(true, true);
            panel.folderTree.select(folder, true);
        }
    }
}
