/*
 * JFace message dialog that writes the user's choice back into a JAAS ConfirmationCallback.
 */
package t3.utils.connman.kerberos;

import javax.security.auth.callback.ConfirmationCallback;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

class ConfirmationDialog extends MessageDialog {

    final KerberosCallbackHandler owner;
    final ConfirmationCallback confirmation;

    ConfirmationDialog(KerberosCallbackHandler owner, Shell shell, String title, Image image, String message,
                       int dialogType, String[] buttonLabels, int defaultIndex, ConfirmationCallback confirmation) {
        super(shell, title, image, message, dialogType, buttonLabels, defaultIndex);
        this.owner = owner;
        this.confirmation = confirmation;
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // MessageDialog numbers its buttons by their position in the label array, which holds the
        // callback's options, so the id is the chosen option's index; closing the dialog without a
        // button never reaches this method.
        this.confirmation.setSelectedIndex(buttonId);
        this.close();
    }
}
