package app.utils;

import t3.utils.tabs.TabDescriptorBase;

/**
 * A tab that reloads its content from the server and saves its state for the next session.
 */
public interface StateSavable {

    /** Reads the content again. */
    void refresh();

    /** The state to reopen the tab with. */
    TabDescriptorBase getSavedState();
}
