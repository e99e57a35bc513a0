/*
 * Single entry point for a licence check that may prompt the user; the decision and any prompt
 * come from AppRuntime.promptForFeature.
 */
package app.utils;

import org.eclipse.swt.widgets.Shell;

/**
 * Checks that a licensed feature may be used, telling the user which editions have it when not.
 */
public final class FeatureAccess {

    private FeatureAccess() {
    }

    public static boolean check(Shell shell, Feature feature) {
        return AppRuntime.promptForFeature(shell, feature);
    }
}
