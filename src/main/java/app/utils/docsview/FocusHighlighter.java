/*
 * Adjusts JFace's owner-draw focus-cell highlighting so the highlight covers whole cells.
 */
package app.utils.docsview;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.FocusCellOwnerDrawHighlighter;
import org.eclipse.jface.viewers.ViewerCell;

/**
 * Paints the keyboard focus cell of a table with the selection colours, and the other cells of a
 * selected row as plain selection.
 */
public class FocusHighlighter extends FocusCellOwnerDrawHighlighter {

    public FocusHighlighter(ColumnViewer viewer) {
        super(viewer);
    }

    /**
     * Returning false makes the highlight paint the full cell bounds instead of only the area
     * behind the text.
     */
    @Override
    protected boolean onlyTextHighlighting(ViewerCell cell) {
        return false;
    }
}
