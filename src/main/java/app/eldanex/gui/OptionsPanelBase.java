/*
 * Tab descriptor of type AppWindow, version 1, built either fresh or from a saved map;
 * createPersistable turns it back into an AppWindow with the given parameters.
 */
package app.eldanex.gui;

import java.util.Map;

import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;

/**
 * Saved layout of the main window (splitter weights, collapsed tree, task bar state), stored under
 * the window key "AppWindow"; rebuilding it opens the window with that layout.
 */
public class OptionsPanelBase extends TabDescriptorBase {

    public OptionsPanelBase(AppWindow window) {
        super();
    }

    public OptionsPanelBase(Map<?, ?> map) {
        super(map);
    }

    @Override
    public String getType() {
        // Must stay equal to the stored window key named above, or saved layouts are not matched.
        return "AppWindow";
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public Persistable createPersistable(ComponentParams params) {
        return new AppWindow(this, params);
    }
}
