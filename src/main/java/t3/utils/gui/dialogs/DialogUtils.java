/*
 * Returns a button index, either stored from an earlier call or chosen in a dialog. It first looks
 * up rememberKey in the AppSettings dialog choices and, when that holds a usable index, returns it
 * without opening anything. Otherwise it opens a JFace MessageDialog with no message text. The
 * caller's content function fills the area and a check box is added below it. After the dialog
 * closes, a choice other than cancel is written back under the same key when the box was ticked.
 */
package t3.utils.gui.dialogs;

import java.util.function.Function;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.utils.settings.AppSettings;

/**
 * Message dialogs with custom content and a "Don't ask me again" box that remembers the chosen
 * button.
 */
public final class DialogUtils {

    private DialogUtils() {
    }

    /**
     * Shows a dialog whose message area is built by content (a function from the parent composite
     * to the control it creates). With "Don't ask me again" ticked, the chosen button (unless it is
     * the cancel button) is remembered under rememberKey and returned from then on without asking.
     *
     * @return the index of the chosen button; cancelIndex when the dialog was closed
     */
    public static int showRememberableFunctionDialog(Shell shell, String title,
            Function<Composite, ? extends Control> content, int kind, String rememberKey, String[] buttons,
            int defaultIndex, int cancelIndex) {
        int remembered = AppSettings.instance().getDialogChoices().get(rememberKey);
        // A stored value outside 0 to buttons.length - 1 is ignored and the dialog is shown, for
        // example 2 when there are only two buttons.
        if (remembered >= 0 && remembered < buttons.length) {
            return remembered;
        }
        // A one-element array, so the check box listener (a lambda) can set the flag that is read
        // after open returns.
        final boolean[] dontAsk = new boolean[1];
        MessageDialog dialog = new MessageDialog(shell, title, null, null, kind, defaultIndex, buttons) {
            @Override
            protected Control createCustomArea(Composite parent) {
                Composite area = new Composite(parent, SWT.NONE);
                area.setLayout(new org.eclipse.swt.layout.GridLayout(1, false));
                area.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.FILL, true, true));
                content.apply(area);
                Button check = new Button(area, SWT.CHECK);
                check.setText("Don't ask me again");
                check.addListener(SWT.Selection, e -> dontAsk[0] = check.getSelection());
                return area;
            }
        };
        int result = dialog.open();
        // A negative return code means the dialog was closed without pressing a button, for
        // example with the window's close box. It is reported as cancelIndex and nothing is
        // remembered.
        if (result < 0) {
            return cancelIndex;
        }
        if (dontAsk[0] && result != cancelIndex) {
            AppSettings.instance().getDialogChoices().put(rememberKey, result);
        }
        return result;
    }
}
