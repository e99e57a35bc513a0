/*
 * Single holder that forwards the Tree View's colour configuration to and from the application
 * settings. It keeps no copy of its own, so every read and write goes straight to the settings.
 */
package t3.utils.preferences.views;

import t3.utils.gui.dialogs.settings.pages.colors.ViewConfig;
import t3.utils.settings.AppSettings;

/**
 * Settings of the documents' Tree View: its colours per data type, kept with the application
 * settings.
 */
public final class TreeViewSettings {

    private static final TreeViewSettings INSTANCE = new TreeViewSettings();

    private TreeViewSettings() {
    }

    public static TreeViewSettings getInstance() {
        return INSTANCE;
    }

    public ViewConfig getTreeViewConfig() {
        // Returns whatever the settings hold now.
        return AppSettings.getInstance().getTreeViewConfig();
    }

    public void setTreeViewConfig(ViewConfig config) {
        // Stores the configuration in the settings; nothing is checked here before that.
        AppSettings.getInstance().setTreeViewConfig(config);
    }
}
