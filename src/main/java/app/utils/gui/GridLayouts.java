/*
 * Holds static helpers for grid layouts, plus one pop-up builder. columns gets its layout from
 * GridLayoutBuilder with SWT default margins and unequal widths, and withColumns gives the same
 * result. createPopup builds a tool shell holding a wrapping, info-coloured label and places it
 * right under an anchor control.
 */
package app.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.swt.GridLayoutBuilder;

/** Ready-made {@link GridLayout}s. */
public final class GridLayouts {

    private GridLayouts() {
    }

    /** A grid layout with the given number of columns of their own widths, and the SWT default margins and spacing. */
    public static GridLayout columns(int columns) {
        // equalWidth(false) lets each column take the width of its own content instead of the
        // widest column's.
        return GridLayoutBuilder.swtDefaults().numColumns(columns).equalWidth(false).build();
    }

    public static GridLayout withColumns(int columns) {
        return columns(columns);
    }

    /**
     * A small borderless pop-up showing the text, just below the anchor and at most width x height
     * pixels; it closes when it loses the focus or is clicked. The caller makes it visible.
     */
    public static Shell createPopup(Shell parent, String text, int width, int height, Control anchor) {
        Shell popup = new Shell(parent, SWT.ON_TOP | SWT.TOOL);
        popup.setLayout(new FillLayout());
        Label label = new Label(popup, SWT.WRAP);
        label.setText(text == null ? "" : text);
        label.setBackground(popup.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
        label.setForeground(popup.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
        // The width is fixed so the label wraps, and only the needed height is measured; e.g.
        // width 300 with text needing 90 px gives a 300 x min(90, height) shell.
        Point size = popup.computeSize(width, SWT.DEFAULT);
        // Both sides are capped, so a long text is cut off at height pixels rather than growing
        // the pop-up.
        popup.setSize(Math.min(size.x, width), Math.min(size.y, height));
        // The anchor's bottom-left corner in display coordinates, so the pop-up opens directly
        // under it.
        Point location = anchor.toDisplay(0, anchor.getSize().y);
        popup.setLocation(location);
        // Losing focus or a click disposes the shell, so a caller keeping the returned Shell must
        // check isDisposed before reusing it.
        popup.addListener(SWT.Deactivate, e -> popup.dispose());
        label.addListener(SWT.MouseDown, e -> popup.dispose());
        return popup;
    }
}
