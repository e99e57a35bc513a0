/*
 * Opens a FeatureGate's tab in the window's current tab folder when its Collection menu entry is
 * chosen.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.AppRuntime;
import t3.task.feature.FeatureGate;

/**
 * A Collection menu entry that opens a feature's tab (masking, reschema ...) in the current tab
 * folder. The licence prompt is shown first when the feature needs one.
 */
class FeatureListener extends SelectionAdapter {

    final MainMenu owner;
    final FeatureGate feature;

    FeatureListener(MainMenu owner, FeatureGate feature) {
        this.owner = owner;
        this.feature = feature;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // A feature with no app feature opens at once. Otherwise a false answer from the licence
        // prompt cancels the opening and no tab appears.
        if (feature.getAppFeature() != null && !AppRuntime.promptForFeature(AppWindow.getShell(), feature.getAppFeature())) {
            return;
        }
        owner.appWindow.openInCurrentTab(feature);
    }
}
