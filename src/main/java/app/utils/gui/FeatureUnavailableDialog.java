/*
 * Shows an information dialog with a single OK button, naming the editions that include a feature,
 * with the same edition list as the upgrade message.
 */
package app.utils.gui;

import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

import app.utils.Edition;
import app.utils.Feature;
import app.utils.Localizer;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Tells the user that a feature needs another edition, naming the editions that include it.
 */
public final class FeatureUnavailableDialog {
    private FeatureUnavailableDialog() {
    }

    /**
     * feature must not be null, because it is dereferenced before the dialog opens.
     */
    public static void show(Shell shell, Feature feature) {
        final String editions = Localizer.joinWithOr(feature.getEnablingEditions(),
                (Function<Edition, String>) Edition::getFullAppDisplayString);
        MessageDialogs.showMessageDialog(shell, "Feature not available",
                feature.getFeature() + " is only available in " + editions + ".",
                SWT.ICON_INFORMATION, new String[] { "OK" }, 0);
    }
}
