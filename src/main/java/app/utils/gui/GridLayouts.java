package app.utils.gui;

import org.eclipse.swt.layout.GridLayout;

import t3.utils.swt.GridLayoutBuilder;

/** Ready-made {@link GridLayout}s. */
public final class GridLayouts {

    private GridLayouts() {
    }

    /** A grid layout with the given number of columns of their own widths, and the SWT default margins and spacing. */
    public static GridLayout columns(int columns) {
        return GridLayoutBuilder.swtDefaults().numColumns(columns).equalWidth(false).build();
    }

    public static GridLayout withColumns(int columns) {
        return columns(columns);
    }
}
