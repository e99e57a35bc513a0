/*
 * Label provider for an accept or decline column of the invitations table. For ResultsPanel2 rows
 * the cell text is empty and paint draws the icon centred in the cell. The tooltip joins the
 * column title with the row's text. Any other element, or a missing or disposed icon, falls back
 * to the wrapped provider's painting.
 */
package elderex.access.ui;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;

/**
 * Draws the accept or decline icon in the middle of an invitation's cell; clicking the cell answers
 * the invitation ({@link InvitationEditingSupport}).
 */
class AcceptDeclineLabelProvider extends DelegatingStyledCellLabelProvider {

    final InvitationsViewer viewer;
    final Image icon;
    final String columnTitle;

    AcceptDeclineLabelProvider(InvitationsViewer viewer, IStyledLabelProvider wrap, Image icon, String columnTitle) {
        super(wrap);
        this.viewer = viewer;
        this.icon = icon;
        this.columnTitle = columnTitle;
    }

    @Override
    protected StyledString getStyledText(Object element) {
        // The icon is the cell's content.
        return new StyledString("");
    }

    @Override
    public String getToolTipText(Object element) {
        return element instanceof ResultsPanel2 row ? columnTitle + " " + row : null;
    }

    @Override
    protected void paint(Event event, Object element) {
        if (!(element instanceof ResultsPanel2) || icon == null || icon.isDisposed()) {
            super.paint(event, element);
            return;
        }
        Rectangle iconBounds = icon.getBounds();
        Rectangle cell = event.getBounds();
        int width = event.gc.getClipping().width;
        // Centres horizontally within the clipping width. For example, a 60 pixel clip and a 16
        // pixel icon give an offset of 22. Math.max pins the icon to the left edge when the cell
        // is narrower than the icon, and likewise to the top edge vertically.
        int x = event.x + Math.max(0, (width - iconBounds.width) / 2);
        int y = event.y + Math.max(0, (cell.height - iconBounds.height) / 2);
        event.gc.drawImage(icon, x, y);
    }
}
