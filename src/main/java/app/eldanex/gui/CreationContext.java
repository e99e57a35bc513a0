/*
 * Bundles the tab manager, the new tab item, its container and the job into one object passed to a
 * tab factory; all four fields are final and set only by the constructor.
 */
package app.eldanex.gui;

import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabContainer;
import task.model.ManagedJob;

/**
 * What a job tab factory of DataTabManager gets: the new, still empty tab item, the container it
 * sits in and the job the tab is for.
 */
final class CreationContext {

    final DataTabManager manager;
    final ClosableTab tab;
    final TabContainer container;
    final ManagedJob job;

    CreationContext(DataTabManager manager, ClosableTab tab, TabContainer container, ManagedJob job) {
        this.manager = manager;
        this.tab = tab;
        this.container = container;
        this.job = job;
    }
}
