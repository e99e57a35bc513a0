/*
 * Opens an input dialog prefilled with the view's current output limit and, on OK, applies the
 * entered number to the OutputLimitSetter, stores it in the shell settings and updates the view.
 */
package t3.eldanex.gui.intellishell;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.prefs.OutputLimitSetter;
import t3.utils.prefs.shell.ShellSettings;

class OutputLimitListener extends SelectionAdapter {
    final OutputLimitSetter limitSetter;
    final ShellOutputView outputView;

    OutputLimitListener(ShellOutputView outputView, OutputLimitSetter limitSetter) {
        this.outputView = outputView;
        this.limitSetter = limitSetter;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        var dialog = new InputDialog(
                outputView.getShell(),
                "Limit Output Lines",
                "Set shell output limit for raw shell output tab (default: 10,000): ",
                String.valueOf(outputView.outputLimit),
                new OutputLimitValidator(this));

        int res = dialog.open();
        if (res == Window.OK) {
            var limit = Integer.parseInt(dialog.getValue());
            // Values above 10,000 are dropped without a message unless the view allows unlimited
            // output; for example, 20000 is ignored, while 10000 is applied.
            if (limit > 10_000 && !outputView.allowsUnlimited()) {
                return;
            }
            limitSetter.setLimit(limit);

            // save in settings
            var settings = ShellSettings.getInstance();
            settings.setOutputLimit(limit);
            // The view's limit is read back from the settings rather than taken from the typed
            // value, so the view matches what the settings kept.
            outputView.outputLimit = settings.getOutputLimit();
        }
    }
}
