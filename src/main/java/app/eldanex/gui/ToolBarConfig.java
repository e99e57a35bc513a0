/*
 * Exposes the package-private state of ToolBarSettings as two public read-only checks, so toolbars
 * outside the package can size and label their items to match.
 */
package app.eldanex.gui;

/**
 * How toolbars outside the main window (e.g. the connection manager's) follow the look chosen for
 * the global toolbar.
 */
public final class ToolBarConfig {

    private ToolBarConfig() {
    }

    /**
     * True when tool items show their labels.
     */
    public static boolean isLabelShown() {
        return ToolBarSettings.isLabelsShown();
    }

    /**
     * True when the toolbar uses small (or no) icons.
     */
    public static boolean isCompact() {
        return ToolBarSettings.iconSize != IconSize.LARGE_ICONS;
    }
}
