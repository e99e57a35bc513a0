/*
 * Builds an SWT form over one SshConfig. load copies the config into the widgets and keeps a
 * reference to it; commitFields validates the widgets and writes them back into that same object,
 * ending with SshConfig.commit. updateEnablement runs after every change of the tunnel check, the
 * auth combo or the passphrase check, so only the fields that apply to the chosen mode can be
 * edited. The auth mode is read from the combo's visible text, so the two label constants also
 * serve as mode keys.
 */
package t3.utils.ssh;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import com.google.common.base.Strings;

import t3.utils.security.password.PasswordHolder;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * The SSH tab of the connection dialog: whether to connect through an SSH tunnel, the SSH server,
 * the user and the password or private key. {@link #load} shows a config, {@link #commitFields}
 * writes the widgets back into it.
 */
public class SshPanel extends Composite {

    /**
     * Compared with authCombo.getText() in updateEnablement and commitFields, so changing either
     * label changes which mode those methods see.
     */
    private static final String AUTH_PASSWORD = "Password";
    private static final String AUTH_KEY = "Private Key";

    /**
     * Protected so subclasses can reach it. setEnabled keeps it in step with the panel, while the
     * other fields follow updateEnablement.
     */
    protected Button useSshCheck;
    private Text hostText;
    private Text portText;
    private Text userText;
    private Combo authCombo;
    private Text passwordText;
    private Text keyPathText;
    private Button keyBrowseButton;
    private Button usePassphraseCheck;
    private Text passphraseText;
    /**
     * Replaced by load; until then it is a fresh default config, so commitFields called before
     * load still has a target.
     */
    private SshConfig config = new SshConfig();

    public SshPanel(Composite parent) {
        super(parent, SWT.NONE);
        // Three columns: each label takes one and its field spans the other two. The only
        // exception is the key row, where the text and the browse button take one column each.
        setLayout(GridLayoutBuilder.swtDefaults().numColumns(3).margins(10, 10).spacing(10, 5).create());
        setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).create());
        // createHeader runs from this constructor, before a subclass's own field initializers, so
        // an override must not rely on its fields being set.
        createHeader(this);
        createFields(this);
        // Must run after createFields, because it reads every widget field.
        updateEnablement();
    }

    /**
     * Room for widgets above the SSH fields (used by subclasses); nothing here.
     */
    protected void createHeader(Composite parent) {
    }

    private void createFields(Composite parent) {
        useSshCheck = new Button(parent, SWT.CHECK);
        useSshCheck.setText("Connect via SSH tunnel");
        useSshCheck.setLayoutData(GridDataBuilder.swtDefaults().span(3, 1).create());
        useSshCheck.addListener(SWT.Selection, e -> updateEnablement());

        hostText = labeledText(parent, "SSH address:", SWT.BORDER);
        portText = labeledText(parent, "SSH port:", SWT.BORDER);
        // Five characters allow values up to 99999; commitFields rejects anything above 65535.
        portText.setTextLimit(5);
        userText = labeledText(parent, "SSH user name:", SWT.BORDER);

        new Label(parent, SWT.NONE).setText("SSH auth mode:");
        authCombo = new Combo(parent, SWT.READ_ONLY);
        authCombo.setItems(AUTH_PASSWORD, AUTH_KEY);
        // Index 0 is AUTH_PASSWORD, which matches the default mode of a new SshConfig.
        authCombo.select(0);
        authCombo.setLayoutData(GridDataBuilder.swtDefaults().span(2, 1).create());
        authCombo.addListener(SWT.Selection, e -> updateEnablement());

        passwordText = labeledText(parent, "SSH password:", SWT.BORDER | SWT.PASSWORD);

        new Label(parent, SWT.NONE).setText("Private key:");
        keyPathText = new Text(parent, SWT.BORDER);
        keyPathText.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
        keyBrowseButton = new Button(parent, SWT.PUSH);
        keyBrowseButton.setText("Browse...");
        keyBrowseButton.addListener(SWT.Selection, e -> browseKey());

        usePassphraseCheck = new Button(parent, SWT.CHECK);
        usePassphraseCheck.setText("Private key is protected by a passphrase");
        usePassphraseCheck.setLayoutData(GridDataBuilder.swtDefaults().span(3, 1).create());
        usePassphraseCheck.addListener(SWT.Selection, e -> updateEnablement());
        passphraseText = labeledText(parent, "Passphrase:", SWT.BORDER | SWT.PASSWORD);
    }

    private Text labeledText(Composite parent, String label, int style) {
        new Label(parent, SWT.NONE).setText(label);
        Text text = new Text(parent, style);
        text.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1).create());
        return text;
    }

    private void browseKey() {
        FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
        dialog.setText("Select Private Key");
        // A blank path leaves the dialog at its default start; otherwise the dialog opens on the
        // current file.
        if (!keyPathText.getText().isBlank()) {
            dialog.setFileName(keyPathText.getText());
        }
        String path = dialog.open();
        // Null means the dialog was cancelled, so the typed path stays.
        if (path != null) {
            keyPathText.setText(path);
        }
    }

    /**
     * Enables the fields that apply: everything hangs on "Connect via SSH tunnel", the password
     * field on password mode, the key fields on private key mode.
     */
    protected void updateEnablement() {
        // Disabling the whole panel turns off every SSH field, even while the tunnel is checked.
        boolean ssh = useSshCheck.getSelection() && getEnabled();
        boolean key = AUTH_KEY.equals(authCombo.getText());
        for (Control control : new Control[] {hostText, portText, userText, authCombo}) {
            control.setEnabled(ssh);
        }
        passwordText.setEnabled(ssh && !key);
        keyPathText.setEnabled(ssh && key);
        keyBrowseButton.setEnabled(ssh && key);
        usePassphraseCheck.setEnabled(ssh && key);
        // The passphrase field needs all three conditions: tunnel on, key mode, and the passphrase
        // check ticked.
        passphraseText.setEnabled(ssh && key && usePassphraseCheck.getSelection());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // updateEnablement never touches the tunnel check box, so it is made to follow the panel
        // here.
        useSshCheck.setEnabled(enabled);
        updateEnablement();
    }

    /**
     * Shows the config; the panel edits this same object on {@link #commitFields()}.
     */
    public void load(SshConfig sshConfig) {
        // The panel keeps this reference and commitFields writes into it, so the caller's own
        // object changes. Null gets a fresh config.
        config = sshConfig == null ? new SshConfig() : sshConfig;
        useSshCheck.setSelection(config.isUseSsh());
        hostText.setText(Strings.nullToEmpty(config.getHost()));
        // A zero or negative port shows as an empty field, which commitFields turns back into 22.
        portText.setText(config.getPort() > 0 ? Integer.toString(config.getPort()) : "");
        userText.setText(Strings.nullToEmpty(config.getUsername()));
        authCombo.setText(config.isPrivateKeyAuth() ? AUTH_KEY : AUTH_PASSWORD);
        // Secrets are shown as their text; an unset holder shows an empty field.
        passwordText.setText(config.getPasswordSecret().isSet() ? config.getPasswordSecret().map(String::new) : "");
        keyPathText.setText(Strings.nullToEmpty(config.getPrivateKeyPath()));
        usePassphraseCheck.setSelection(config.isUsePrivateKeyPassword());
        passphraseText.setText(config.getPassphraseSecret().isSet() ? config.getPassphraseSecret().map(String::new) : "");
        updateEnablement();
    }

    /**
     * Writes the widgets into the loaded config. Fails on an SSH tunnel without a host or with an
     * invalid port.
     */
    public void commitFields() throws Exception {
        boolean ssh = useSshCheck.getSelection();
        // Port parsing: empty text gives 22, and non-numeric text gives -1 so that the range check
        // below rejects it.
        int port = SshConfig.DEFAULT_PORT;
        String portValue = portText.getText().strip();
        if (!portValue.isEmpty()) {
            try {
                port = Integer.parseInt(portValue);
            } catch (NumberFormatException e) {
                port = -1;
            }
        }
        // All checks run before the first setter, so a thrown Exception leaves the config as it
        // was. They apply only with the tunnel on: with it off, "abc" in the port field is stored
        // as 22 instead of failing.
        if (ssh) {
            // Uses isBlank to match commit(), which strips the host.
            if (hostText.getText().isBlank()) {
                throw new Exception("Please enter the address of the SSH server");
            }
            // "70000" parses but fails here, and "0" fails as well.
            if (port <= 0 || port > 65535) {
                throw new Exception("Invalid SSH port number: '" + portValue + "'");
            }
        }
        config.setUseSsh(ssh);
        config.setHost(hostText.getText());
        config.setPort(port <= 0 ? SshConfig.DEFAULT_PORT : port);
        config.setUsername(userText.getText());
        config.setAuthMode(AUTH_KEY.equals(authCombo.getText())
                ? SshCredentialContainer.AUTH_MODE.PRIVATE_KEY : SshCredentialContainer.AUTH_MODE.PASSWORD);
        // The password is stored whatever the mode, so switching back to password mode keeps it.
        config.setPassword(secret(passwordText));
        config.setPrivateKeyPath(keyPathText.getText());
        config.setUsePrivateKeyPassword(usePassphraseCheck.getSelection());
        // With the passphrase check off, any typed passphrase is dropped and an empty holder is
        // stored.
        config.setPrivateKeyPassphrase(usePassphraseCheck.getSelection() ? secret(passphraseText) : new PasswordHolder());
        // Trims host, user and key path after the raw texts have been set.
        config.commit();
    }

    private static PasswordHolder secret(Text text) {
        String value = text.getText();
        // Empty text gives an unset holder rather than one holding an empty array, which matches
        // the isSet test in load.
        return value.isEmpty() ? new PasswordHolder() : new PasswordHolder(value.toCharArray());
    }

    /**
     * The config shown (as of the last {@link #commitFields()}).
     */
    public SshConfig getCurrentSettings() {
        // Returns the same object passed to load (or the panel's own default), not a copy.
        return config;
    }
}
