/*
 * Builds an OperationsTab descriptor that carries the pane's split weights and minimised flag,
 * asks it for a panel inside the container and returns that panel as a control.
 */
package t3.utils.operations.view;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import app.eldanex.gui.AppWindow;
import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.viewactions.OperationsTab;

/**
 * Makes the operations view that the sidebar's operations pane pops out into a tab of its own, with
 * the pane's layout (split weights, whether it was minimised).
 */
public final class TreeViewFactory {

    private TreeViewFactory() {
    }

    /** The operations view in the container, laid out with the weights. */
    public static Control create(Composite container, AppWindow appWindow, List<?> weights, boolean minimized) {
        OperationsTab descriptor = new OperationsTab();
        // Stores a copy, so later changes to the caller's list do not reach the property.
        descriptor.setProperty("treeViewWeights", new ArrayList<>(weights));
        descriptor.setProperty("wasMinimized", minimized);
        Persistable view = descriptor.newPanel(new ComponentParams("parent", container, "appWindow", appWindow));
        // The cast throws ClassCastException if the panel is not an SWT control.
        return (Control) view;
    }
}
