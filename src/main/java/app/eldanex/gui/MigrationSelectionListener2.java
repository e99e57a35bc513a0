/*
 * On any widget selection, opens the MIGRATION_TO_SQL feature gate in the owner's current tab
 * through its AppWindow.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.task.feature.FeatureGate;

class MigrationSelectionListener2 extends SelectionAdapter {
    final AppWindowOwner owner;
    MigrationSelectionListener2(AppWindowOwner t) { owner = t; }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.appWindow.openInCurrentTab(FeatureGate.MIGRATION_TO_SQL);
    }
}
