/*
 * Modal dialog that asks for a user name and a secret for a connection. The secret is labelled as
 * a password, a passphrase or an AWS secret access key, depending on the authentication mode. The
 * constructors fix the title, the message and the prefilled user name. The dialog area is built
 * from the mode, and onContentsCreated fills in the name and runs validation. On OK, the secret's
 * characters and the typed name are copied into fields that getPassword and getUserName expose
 * after the dialog closes. Cancel blanks the password, and clearPassword blanks it on demand.
 */
package t3.utils.gui.dialogs;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.utils.connman.AuthenticationMode;
import app.utils.connman.SettingsItem;
import app.utils.gui.HintTextBox;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;

public class CredentialsDialog extends AbstractDialog {
    /**
     * Kept as a char array so clearPassword can overwrite it in place instead of leaving an
     * immutable String; it is null until OK is pressed.
     */
    private char[] password;
    private String title, message, userName;
    private HintTextBox userNameField;
    private Text secretField;
    /**
     * Decides whether the user name field exists and which label the secret field gets.
     */
    private final AuthenticationMode credentialType;

    public CredentialsDialog(final Shell parentShell, final String dialogTitle, final String dialogMessage,
            final SettingsItem config, final AuthenticationMode curType) {
        super(parentShell);
        setBlockOnOpen(true);
        title = dialogTitle;
        message = dialogMessage;
        credentialType = curType;
        // For SSH_USER_AND_PASSWORD or SSH_PRIVATE_KEY the prefill comes from the SSH user name,
        // and for every other mode from the general user name. The value may be null, which
        // onContentsCreated checks.
        boolean useExternalCredentialField = (AuthenticationMode.SSH_USER_AND_PASSWORD == curType)
                || (AuthenticationMode.SSH_PRIVATE_KEY == curType);
        userName = useExternalCredentialField ? config.getSshUserName() : config.getUserName();
        setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.APPLICATION_MODAL);
    }

    public CredentialsDialog(final Shell parentShell, final String dialogTitle, final String dialogMessage,
            final String userName, final AuthenticationMode curType) {
        super(parentShell);
        setBlockOnOpen(true);
        title = dialogTitle;
        message = dialogMessage;
        // A null name becomes the empty string, so the field is always prefilled for this
        // constructor.
        this.userName = userName == null ? "" : userName;
        credentialType = curType;
        setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.APPLICATION_MODAL);
    }

    @Override
    public void create() {
        super.create();
        setupContents();
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        getShell().setText(title);
        final Composite composite = new Composite(parent, SWT.NONE);
        final GridData gd = GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
                .hint(450, 0).create();
        composite.setLayoutData(gd);
        composite.setLayout(GridLayoutBuilder.newBuilder().numColumns(1).margins(10, 10).spacing(10, 10).create());

        final Label l = new Label(composite, SWT.NONE);
        l.setText(message);

        // Client certificates need only a passphrase, so no name field is built and userNameField
        // stays null; onContentsCreated and okPressed guard on that with SwtUtils.isUsable.
        if (credentialType != AuthenticationMode.CLIENT_CERTIFICATE) {
            final Label l2 = new Label(composite, SWT.NONE);
            l2.setText("User name (it will not be stored):");
            userNameField = new HintTextBox(composite, "");
            userNameField.setLayoutData(GridDataBuilder.swtDefaults()
                    .align(SWT.FILL, SWT.FILL).grab(true, false).create());
        }

        final Label l3 = new Label(composite, SWT.NONE);
        l3.setText("Password (it will not be stored):");
        // Label selection: CLIENT_CERTIFICATE and SSH_PRIVATE_KEY get "Passphrase", MONGODB_AWS
        // gets "Secret Access Key", and any other mode keeps "Password".
        if (credentialType == AuthenticationMode.CLIENT_CERTIFICATE
                || credentialType == AuthenticationMode.SSH_PRIVATE_KEY) {
            l3.setText("Passphrase (it will not be stored):");
        } else if (credentialType == AuthenticationMode.MONGODB_AWS) {
            l3.setText("Secret Access Key (it will not be stored):");
        }
        // The cast lets okPressed read the secret with getTextChars.
        secretField = (Text) WidgetFactory2.PASSWORD_FIELD.create(composite);
        secretField.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL)
                .grab(true, false).create());
        return composite;
    }

    @Override
    protected void onContentsCreated() {

        // When a name is prefilled, focus jumps to the secret field so the user can type it
        // straight away; validation runs whether or not a name was set.
        if ((null != userName) && SwtUtils.isUsable(userNameField)) {
            userNameField.setText(userName);
            secretField.setFocus();
        }
        validate();
    }

    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        super.createButtonsForButtonBar(parent);
    }

    @Override
    protected void okPressed() {
        // Both values are read before super.okPressed closes the dialog, because its widgets are
        // gone afterwards. getTextChars avoids building a String of the secret here.
        password = secretField.getTextChars();
        if (SwtUtils.isUsable(userNameField)) {
            // Without a name field, userName keeps the value given to the constructor.
            userName = userNameField.getTextWidget().getText();
        }
        super.okPressed();
    }

    @Override
    protected void cancelPressed() {
        clearPassword();
        super.cancelPressed();
    }

    public char[] getPassword() {
        return password;
    }

    public void clearPassword() {
        if (null != password) {
            // Blanks the same array that getPassword returned, so any caller still holding it sees
            // spaces too. The length is unchanged.
            Arrays.fill(password, ' ');
        }
    }

    public String getUserName() {
        return userName;
    }
}
