/*
 * Paints the Access column cell by hand: the role name, a drop-down icon and an outline around the
 * editable area, on rows the editing support lets the user change. The column bounds are taken
 * from the first painted cell and stored in a one-slot array handed in by the viewer. Every later
 * row is sized from that stored rectangle.
 */
package elderex.access.ui;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

import t3.sharing.TreeSectionBuilder;
import app.utils.Platform;
import app.utils.gui.PromptContentFactory;
import t3.utils.gui.theming.Theme2;
import t3.utils.swt.SwtUtils;

class AccessLabelProvider extends DelegatingStyledCellLabelProvider {
    final SharedFolderAccessViewer viewer;
    final Rectangle[] cellBounds;
    final AccessEditingSupport editing;

    AccessLabelProvider(SharedFolderAccessViewer viewer,
            IStyledLabelProvider styledLabelProvider, Rectangle[] bounds,
            AccessEditingSupport editing) {
        super(styledLabelProvider);
        this.viewer = viewer;
        this.cellBounds = bounds;
        this.editing = editing;
    }

    @Override
    protected void paint(Event event, Object element) {

        if (element instanceof SharedFolderUser) {
            // Linux uses a smaller left indent than the other platforms.
            int indent = (Platform.isLinux()) ? SwtUtils.indent(1) : SwtUtils.indent(3);

            final String labelText = getStyledText(element).getString();
            final Rectangle iconSize = viewer.expandIcon.getBounds();

            // Vertical offset that centres the icon in the row. For example, a 24 px row and a 16
            // px icon give 4, and a taller icon is clamped to 0. The label text is drawn at the
            // same offset.
            int priorHeight = Math.max(0, (event.height - iconSize.height) / 2);
            event.gc.drawText(labelText, event.x + indent, event.y + priorHeight, true);
            // Only the first painted cell's clipping is kept, and it stays for the life of this
            // provider.
            if (cellBounds[0] == null) {
                // Access Column
                cellBounds[0] = event.gc.getClipping();
            }

            if (editing.canEdit(element)) {
                // Expand icon
                final int spread = cellBounds[0].width - iconSize.width - 5;
                event.gc.drawImage(viewer.expandIcon, event.x + spread, event.y + priorHeight);
            }
            int SELECTED = 2;
            // Bit value 2 of event.detail marks a selected row. This foreground is set after
            // drawText, so it colours the editing frame drawn below rather than the label.
            if (((event.detail & SELECTED) != 0) && (!Platform.isWindows() || Theme2.CURRENT.isDarkMode())) {
                // Selected rows get a light gray text, except on Windows without dark mode
                event.gc.setForeground(PromptContentFactory.rgb(193, 192, 192));
            } else {
                event.gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY));
            }
            // The frame is as tall as the label text and 5 px narrower than the cached column
            // width.
            final Point labelSize = event.gc.stringExtent(labelText);

            if (editing.canEdit(element)) {
                // Draw editing region
                event.gc.drawRectangle(event.x + indent, event.y + priorHeight,
                        cellBounds[0].width - 5, labelSize.y);

            }
        } else {
            super.measure(event, element);
        }

    }

    @Override
    protected StyledString getStyledText(Object element) {
        TreeSectionBuilder permission = null;
        if (element instanceof SharedFolderUser) {
            permission = ((SharedFolderUser) element).getRole();
        }

        // Rows without a role, and elements that are not users, get an empty label.
        return permission != null
                ? new StyledString(" " + permission.getDisplayName()) // add space to move the cell content right
                : new StyledString("");
    }

}
