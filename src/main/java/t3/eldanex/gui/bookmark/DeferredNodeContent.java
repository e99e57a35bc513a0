/*
 * Keeps the bookmark tree in step with its owning BookmarkBrowser. Each refresh or redraw is sent
 * to the UI thread of the viewer through SwtUtils.runInUi. The owner is called back after the
 * nodes are rebuilt or the control is redrawn.
 */
package t3.eldanex.gui.bookmark;

import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;

import t3.utils.swt.SwtUtils;

class DeferredNodeContent extends NodeTreeContent {
    // ========================= Fields =========================

    final BookmarkBrowser owner;

    // ========================= Constructors =========================

    DeferredNodeContent(
            BookmarkBrowser panel,
            TreeViewer treeViewer,
            boolean showBookmarks,
            boolean showFolders) {
        super(treeViewer, showBookmarks, showFolders);
        this.owner = panel;
    }

    // ========================= Deferred Node Content life cycle =========================

    @Override
    public void refreshNodes(List data) {
        SwtUtils.runInUi(
                treeViewer,
                (Runnable) () -> {
                    // Painting is switched off while the tree is repopulated and its state
                    // updated. The owner's onModelChanged runs before painting resumes, so the
                    // rebuilt rows appear in one repaint.
                    treeViewer.getTree().setRedraw(false);
                    populate(data, treeViewer);
                    updateState();
                    owner.onModelChanged();
                    treeViewer.getTree().setRedraw(true);
                }
        );
    }

    @Override
    public void onRedraw() {
        // The parent's redraw handling runs first. The control repaint and preview update are then
        // queued on the UI thread.
        super.onRedraw();
        SwtUtils.runInUi(
                treeViewer,
                (Runnable) () -> {
                    control.redraw();
                    owner.updatePreview();
                }
        );
    }
}
