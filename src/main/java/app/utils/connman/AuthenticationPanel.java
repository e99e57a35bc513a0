/*
 * Builds the Authentication tab and keeps one AuthConfig as its model. load puts the model's
 * values into the widgets, commitFields checks the widgets and writes them back into that same
 * object, and applyTo copies the result onto a connection. The mode combo drives updateEnablement,
 * which turns fields on or off and sets a hint for the chosen mode. The widgets must exist before
 * load runs, so the constructor creates them first. The password stays a char array in the model
 * and is blanked before it is replaced.
 */
package app.utils.connman;

import java.util.Arrays;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import app.utils.gui.EnumComboBox;
import t3.utils.automation.AutomationIds;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * The Authentication tab of the connection dialog: mechanism, user name, password and
 * authentication database. {@link #load} shows an {@link AuthConfig}, {@link #commitFields()}
 * writes the widgets back into it and {@link #applyTo} copies it onto a connection.
 */
public class AuthenticationPanel extends Composite {

    private final CTabFolder tabFolder;
    private final Supplier<SslSettingsPanel> sslTab;
    /**
     * Read once in the constructor; a null result keeps the empty AuthConfig that current starts
     * with.
     */
    private final Supplier<AuthConfig> authConfig;
    private EnumComboBox<AuthMode> modeCombo;
    private Text userText;
    private Text passwordText;
    private Text authSourceText;
    private Label noteLabel;
    /**
     * The object load received; commitFields edits it in place, so whoever passed it in sees the
     * changes.
     */
    private AuthConfig current = new AuthConfig();

    public AuthenticationPanel(Composite parent, CTabFolder tabFolder, Supplier<SslSettingsPanel> sslTab,
            Supplier<AuthConfig> authConfig) {
        super(parent, SWT.NONE);
        this.tabFolder = tabFolder;
        this.sslTab = sslTab;
        this.authConfig = authConfig;
        setLayout(GridLayoutBuilder.swtDefaults().numColumns(2).margins(10, 10).spacing(10, 5).create());
        createFields();
        // load writes into the widgets, so it can run only after createFields.
        AuthConfig initial = authConfig.get();
        if (initial != null) {
            load(initial);
        }
    }

    private void createFields() {
        new Label(this, SWT.NONE).setText("Authentication Mode:");
        modeCombo = new EnumComboBox<>(this, Arrays.asList(AuthMode.values()), AuthMode.NONE, AuthMode::toString);
        modeCombo.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
        // Every selection change re-runs updateEnablement, so the enabled fields always follow the
        // mode.
        modeCombo.addSelectionConsumer(mode -> updateEnablement());
        AutomationIds.setId(modeCombo, "CM_AUTHENTICATION_MODE");

        new Label(this, SWT.NONE).setText("User name:");
        userText = new Text(this, SWT.BORDER);
        userText.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
        AutomationIds.setId(userText, "CM_AUTHENTICATION_USER_NAME");

        new Label(this, SWT.NONE).setText("Password:");
        passwordText = new Text(this, SWT.BORDER | SWT.PASSWORD);
        passwordText.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
        AutomationIds.setId(passwordText, "CM_AUTHENTICATION_PASSWORD");

        new Label(this, SWT.NONE).setText("Authentication DB:");
        authSourceText = new Text(this, SWT.BORDER);
        authSourceText.setMessage("admin");
        authSourceText.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
        AutomationIds.setId(authSourceText, "CM_AUTHENTICATION_DB");

        noteLabel = new Label(this, SWT.WRAP);
        noteLabel.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1).hint(400, SWT.DEFAULT).create());
        // Sets the initial state for NONE before any config is loaded.
        updateEnablement();
    }

    private void updateEnablement() {
        AuthMode mode = modeCombo.getSelected();
        // A null selection is treated like NONE.
        boolean none = mode == null || mode == AuthMode.NONE;
        userText.setEnabled(!none);
        // When none is true the right side is not evaluated, so a null mode never reaches
        // isPasswordUsed; e.g. SCRAM_SHA_1 enables the field and X509 disables it.
        passwordText.setEnabled(!none && mode.isPasswordUsed());
        // Only NONE-excluded SCRAM-style modes and BASIC enable the authentication database;
        // X.509, Kerberos, LDAP and AWS keep it disabled.
        authSourceText.setEnabled(!none && mode != AuthMode.X509 && mode != AuthMode.KERBEROS
                && mode != AuthMode.LDAP && mode != AuthMode.AWS);
        // Modes without a note clear the label, so the hint from the previous mode does not stay.
        String note = "";
        if (mode == AuthMode.X509) {
            note = "X.509 authentication needs SSL with a client certificate (see the SSL tab). The user name"
                    + " may be left empty to take it from the certificate.";
        } else if (mode == AuthMode.KERBEROS) {
            note = "The password is asked for when connecting unless a Kerberos ticket is available.";
        } else if (mode == AuthMode.AWS) {
            note = "User name: AWS access key id, password: secret access key. Leave both empty to use the"
                    + " credentials of the environment.";
        }
        noteLabel.setText(note);
        // Laid out again because the note's height changes with its text.
        layout(true, true);
    }

    /**
     * Shows the settings; the panel edits this object on {@link #commitFields()}.
     */
    public void load(AuthConfig config) {
        // A null config is replaced by a fresh one that only this panel holds.
        current = config == null ? new AuthConfig() : config;
        // A stored null mode is shown as NONE.
        modeCombo.setSelected(current.getAuthMode() == null ? AuthMode.NONE : current.getAuthMode());
        userText.setText(current.getUser());
        passwordText.setText(new String(current.getPassword()));
        authSourceText.setText(current.getAuthSource());
        updateEnablement();
    }

    /**
     * Writes the widgets into the loaded settings. X.509 needs SSL to be switched on.
     */
    public void commitFields() throws Exception {
        // All checks come before any write, so a thrown Exception leaves current unchanged.
        AuthMode mode = modeCombo.getSelected();
        if (mode == AuthMode.X509) {
            // If the SSL tab supplier gives null, the X.509 check is skipped.
            SslSettingsPanel ssl = sslTab.get();
            if (ssl != null && !ssl.isSslEnabled()) {
                throw new Exception("X.509 authentication requires SSL. Please enable SSL on the SSL tab.");
            }
        }
        // A user name is required for every mode except NONE, X.509 and AWS; e.g. LDAP with only
        // spaces in the field fails here.
        if (mode != null && mode != AuthMode.NONE && mode != AuthMode.X509 && mode != AuthMode.AWS
                && userText.getText().isBlank()) {
            throw new Exception("Please enter a user name for authentication mode " + mode);
        }
        current.setAuthMode(mode);
        boolean none = mode == null || mode == AuthMode.NONE;
        current.setUser(none ? "" : userText.getText().strip());
        // Blanks the old array in place before the new one is set, so a caller still holding it
        // from getPassword now sees only spaces.
        Arrays.fill(current.getPassword(), ' ');
        // Modes that take no password store an empty array even if the field has text, e.g.
        // Kerberos.
        current.setPassword(none || !mode.isPasswordUsed() ? new char[0] : passwordText.getText().toCharArray());
        // NONE clears user and database, so switching back to NONE drops their old values.
        current.setAuthSource(none ? "" : authSourceText.getText().strip());
    }

    /**
     * Copies mechanism, user and authentication database onto the connection (the password is
     * set by the dialog).
     */
    public void applyTo(ConnectionConfig connection) {
        // Reads from current, so commitFields must run first or the widget edits are not copied.
        connection.setAuthMode(current.getAuthMode());
        connection.setUser(current.getUser());
        connection.setAuthSource(current.getAuthSource());
    }

    /**
     * The password of the loaded settings (the array itself, so it can be wiped).
     */
    public char[] getPassword() {
        // Returns the same array that commitFields later blanks, so the caller can wipe it too.
        return current.getPassword();
    }

    /**
     * The mechanism chosen in the combo right now.
     */
    public AuthMode getAuthenticationMode() {
        return modeCombo.getSelected();
    }
}
