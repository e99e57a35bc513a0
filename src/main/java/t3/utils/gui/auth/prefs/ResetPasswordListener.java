/*
 * Handler for the reset button on the encryption page. It confirms with the user, then calls the
 * page's reset. It then swaps the notice composite for the master-password fields and lays the
 * page out again. Nothing changes when the confirmation is declined.
 */
package t3.utils.gui.auth.prefs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import app.utils.AppRuntime;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * "Reset Password" of the security page: after a confirmation the stored secrets go back to the
 * default encryption, and the fields for a new master password replace the notice.
 */
class ResetPasswordListener extends SelectionAdapter {

    final EncryptionSettingsPage owner;
    final Composite notice;

    ResetPasswordListener(EncryptionSettingsPage owner, Composite notice) {
        this.owner = owner;
        this.notice = notice;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // A declined or closed confirmation returns here before reset runs, so the stored data and
        // the notice stay as they were.
        if (!MessageDialogs.confirmWithPrompt(notice.getShell(), "Reset Master Password",
                "Your stored passwords will be encrypted with the " + AppRuntime.getDisplayName()
                        + " default encryption again. You can then set a new master password.", "Reset")) {
            return;
        }
        owner.reset();
        // The page control is taken before the widgets change so that it can be laid out once the
        // notice has been replaced.
        Control page = owner.getControl();
        notice.dispose();
        // The fields are created only after the notice is gone, so they take its place in the
        // parent, and their enabled state is set only once they exist.
        owner.addMasterPasswordFields();
        owner.updateFieldsEnabled();
        // Layout with both flags set to true recomputes every descendant, so the new fields get
        // their size and the space of the disposed notice is reclaimed.
        if (page instanceof Composite composite) {
            composite.layout(true, true);
        }
    }
}
