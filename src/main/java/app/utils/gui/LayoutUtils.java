/*
 * Builds a fresh GridLayout with unequal columns and zero outer margins, so a pane nested in
 * another grid lines up with its parent's edges; spacing keeps SWT's defaults.
 */
package app.utils.gui;

import org.eclipse.swt.layout.GridLayout;

/**
 * Shorthands for the layouts used by small dialog panes.
 */
public final class LayoutUtils {

    private LayoutUtils() {
    }

    /**
     * A grid layout with the given columns of unequal width and no outer margins.
     */
    public static GridLayout gridLayout(int columns) {
        GridLayout layout = new GridLayout(columns, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        return layout;
    }
}
