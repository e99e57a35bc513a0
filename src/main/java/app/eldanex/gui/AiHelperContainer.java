package app.eldanex.gui;

import org.eclipse.swt.widgets.Composite;

/**
 * The connection tree as placed in the sidebar's main section (beside the AI helper holder when
 * the global AI helper is on). It is the window's tree panel: AppWindow.getTreePanel() returns it.
 */
public class AiHelperContainer extends TreePanel {

    private AiHelperContainer(Composite parent, AppWindow appWindow) {
        super(parent, appWindow);
    }

    /** Builds the tree panel inside the given sidebar area. */
    public static AiHelperContainer create(Composite parent, AppWindow appWindow) {
        return new AiHelperContainer(parent, appWindow);
    }
}
