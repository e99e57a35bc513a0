/*
 * Adds nothing to EditActivationStrategy beyond a constructor that passes the viewer through.
 */
package app.utils.gui;

import org.eclipse.jface.viewers.ColumnViewer;

/**
 * Starts cell editing in the SQL import's column table on double-click, Enter, F2 or tabbing.
 */
public class ActivationStrategy extends EditActivationStrategy {

    public ActivationStrategy(ColumnViewer viewer) {
        super(viewer);
    }
}
