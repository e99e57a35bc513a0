/*
 * Implemented by what a main-window tab shows: it receives the outcome of a schema scan it
 * requested, and it supplies the descriptor used to reopen the tab.
 */
package t3.utils.content;

import app.utils.document.DocumentField;
import t3.utils.tabs.TabDescriptorBase;

/**
 * The content of a main-window tab: hears when a schema scan it asked for ends and gives the state the tab is
 * reopened from.
 */
public interface TabContent {

    /** A schema scan of the tab's collection ended; node is the sampled schema, or null when it failed. */
    void schemaScanDone(DocumentField node, boolean success);

    TabDescriptorBase getSavedState();
}
