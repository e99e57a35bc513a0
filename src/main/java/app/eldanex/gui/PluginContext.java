/*
 * Thin wrapper around a viewer: the selection and display are read from it on each call rather
 * than stored, so they always reflect the viewer's current state.
 */
package app.eldanex.gui;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Display;

/**
 * What a contributor to the connection tree's context menu works with: the tree's viewer, its selection and
 * display.
 */
public final class PluginContext {

    private final StructuredViewer viewer;

    public PluginContext(StructuredViewer viewer) {
        this.viewer = viewer;
    }

    public StructuredViewer getViewer() {
        return viewer;
    }

    public ISelection getSelection() {
        return viewer.getSelection();
    }

    public Display getDisplay() {
        return viewer.getControl().getDisplay();
    }
}
