/*
 * Uses the JFace owner-draw focus-cell highlighter unchanged, so the given viewer draws its
 * focused cell differently.
 */
package app.utils.docsview;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.FocusCellOwnerDrawHighlighter;

/**
 * Marks the cell that has the keyboard focus in an editable table, so that the user sees which cell Enter or
 * F2 edits.
 */
public class CellFocusRenderer extends FocusCellOwnerDrawHighlighter {

    public CellFocusRenderer(ColumnViewer viewer) {
        super(viewer);
    }
}
