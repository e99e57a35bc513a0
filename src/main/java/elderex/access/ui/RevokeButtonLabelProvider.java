/*
 * Paints the revoke icon centred in its column, only on rows the current user may edit and whose
 * access can be changed. Other rows stay blank. Like the access column, it stores the column
 * bounds from the first drawn cell in a one-slot array supplied by the viewer.
 */
package elderex.access.ui;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;

class RevokeButtonLabelProvider extends DelegatingStyledCellLabelProvider {
    final SharedFolderAccessViewer viewer;
    final AccessEditingSupport editing;
    final Rectangle[] revokeBounds;

    RevokeButtonLabelProvider(SharedFolderAccessViewer viewer, IStyledLabelProvider wrap, AccessEditingSupport editing,
            Rectangle[] revokeBounds) {
        super(wrap);
        this.viewer = viewer;
        this.editing = editing;
        this.revokeBounds = revokeBounds;
    }

    @Override
    protected void paint(Event event, Object element) {
        if (element instanceof SharedFolderUser) {
            SharedFolderUser folderUser = (SharedFolderUser) element;
            // Both checks must pass, so the last active admin never shows a revoke icon.
            if (editing.canEdit(element) && viewer.canChangeAccess(folderUser)) {
                final Rectangle iconSize = viewer.revokeIcon.getBounds();
                int priorHeight = Math.max(0, (event.height - iconSize.height) / 2);

                if (revokeBounds[0] == null) {
                    // Revoke Column
                    revokeBounds[0] = event.gc.getClipping();
                }

                // Horizontal centring: a 60 px column and a 16 px icon give 30 - 8 = 22.
                final int spread = (revokeBounds[0].width / 2) - (iconSize.width / 2);
                event.gc.drawImage(viewer.revokeIcon, event.x + spread, event.y + priorHeight);
            }

        }

    }

}
