/*
 * Holds one password field for all users of a paste, with a hint below it telling whether the
 * password will be used.
 */
package t3.eldanex.gui.users;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The password given to pasted users (user passwords cannot be read from a server); what is typed
 * is set on every user of the pending edits.
 */
class UserEditPanel extends Composite {

    /**
     * Filled with a copy of the given list, so later changes to the caller's list do not reach the
     * panel.
     */
    final List<PendingEdit> pendingEdits = new ArrayList<>();
    private final Label hint;
    final Text passwordField;

    UserEditPanel(Composite parent, List<PendingEdit> edits) {
        super(parent, SWT.NONE);
        pendingEdits.addAll(edits);
        setLayout(new GridLayout(2, false));
        new Label(this, SWT.NONE).setText("Password of the pasted users:");
        passwordField = new Text(this, SWT.BORDER | SWT.PASSWORD);
        passwordField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        passwordField.addModifyListener(new TextModifyListener(this, passwordField));
        hint = new Label(this, SWT.WRAP);
        hint.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        // Called once here so the hint shows from the start, not only after the first keystroke.
        refreshState();
    }

    /** Tells whether the pasted users get a password. */
    void refreshState() {
        // For example, with three pending edits and a typed password, the hint reads that the
        // password is set on 3 users.
        hint.setText(passwordField.getText().isEmpty()
                ? "Without a password, users that are overwritten keep theirs and new users cannot be created."
                : "The password is set on " + pendingEdits.size() + " users.");
        // Lays the panel out again because the new text may wrap to more lines.
        layout(true, true);
    }
}
