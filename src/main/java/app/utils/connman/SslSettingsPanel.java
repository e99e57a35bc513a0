/*
 * Lays out the TLS widgets in a three-column grid and keeps one SslConfig, state, that they edit.
 * applyState (and load and loadOptions, which go through it) points state at a config and fills
 * the widgets. commitFields checks the widgets against the Authentication tab's mode and writes
 * them into that same object. The getters read state, so they return the last applied or committed
 * values rather than unsaved widget text. updateEnablement recomputes which widgets are enabled
 * after every change to the check boxes, the enabled flag, sslEnforced or sslOptional.
 */
package app.utils.connman;

import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

import com.google.common.base.Strings;

import t3.utils.connman.ssl.SslConfig;
import t3.utils.connman.version.ConnectionOptions;
import t3.utils.ssh.SshConfig;
import t3.utils.ssl.SslContext;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * The SSL tab of the connection dialog (and of the SSL/SSH override dialog of managed
 * connections): TLS on/off, TLS version, CA file or system trust store, client certificate, key
 * and key password. Host name checking, SNI host and cipher suites are kept as loaded. The shown values are an {@link SslConfig}: it is
 * loaded with {@link #load}/{@link #applyState}, and {@link #commitFields()} writes the widgets
 * back into it.
 */
public class SslSettingsPanel extends Composite {

    /**
     * The combo shows this entry where state holds an empty TLS protocol; applyState and
     * commitFields translate between the two.
     */
    private static final String DEFAULT_PROTOCOL = "Default";
    private static final String[] PROTOCOLS = {DEFAULT_PROTOCOL, "TLSv1.2", "TLSv1.3"};

    /**
     * May be null or supply anything; only a Boolean true or an SshConfig with SSH switched on
     * counts as a tunnel in use.
     */
    private final Supplier<?> sshState;
    /**
     * May be null, in which case commitFields skips the X.509 checks.
     */
    private final Supplier<AuthMode> authMode;
    private Runnable authenticationTabOpener;
    private boolean sslEnforced;
    /**
     * When false, the SSL check box is disabled but keeps its selection as loaded.
     */
    private boolean sslOptional = true;

    private Label infoLabel;
    private Button useSslCheck;
    private Combo protocolCombo;
    private Button systemTrustCheck;
    private Text rootCaText;
    private Button rootCaBrowse;
    private Text clientCertText;
    private Button clientCertBrowse;
    private Text clientKeyText;
    private Button clientKeyBrowse;
    private Text keyPasswordText;
    private Label sshNote;
    /**
     * Replaced by applyState and edited in place by commitFields, so the object the caller passed
     * to load receives the committed values.
     */
    private SslConfig state = new SslConfig();

    /**
     * @param sshState the SSH settings of the dialog (an {@link SshConfig}, or a Boolean telling
     *                 whether SSH is in use)
     * @param authMode the authentication mechanism chosen on the Authentication tab
     */
    public SslSettingsPanel(Composite parent, Supplier<?> sshState, Supplier<AuthMode> authMode) {
        super(parent, SWT.NONE);
        this.sshState = sshState;
        this.authMode = authMode;
        setLayout(GridLayoutBuilder.swtDefaults().numColumns(3).margins(10, 10).spacing(10, 5).create());
        // The fields must exist before updateEnablement runs, because it reads their state.
        createFields();
        updateEnablement();
    }

    private void createFields() {
        infoLabel = new Label(this, SWT.WRAP);
        infoLabel.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(3, 1).hint(420, SWT.DEFAULT).create());
        // Hidden and excluded from the grid so that an empty info text leaves no gap; setInfoText
        // switches both flags.
        infoLabel.setVisible(false);
        ((org.eclipse.swt.layout.GridData) infoLabel.getLayoutData()).exclude = true;

        useSslCheck = new Button(this, SWT.CHECK);
        useSslCheck.setText("Use SSL protocol to connect");
        useSslCheck.setLayoutData(GridDataBuilder.swtDefaults().span(3, 1).create());
        useSslCheck.addListener(SWT.Selection, e -> updateEnablement());

        new Label(this, SWT.NONE).setText("TLS version:");
        protocolCombo = new Combo(this, SWT.READ_ONLY);
        protocolCombo.setItems(PROTOCOLS);
        protocolCombo.select(0);
        protocolCombo.setLayoutData(GridDataBuilder.swtDefaults().span(2, 1).create());

        systemTrustCheck = new Button(this, SWT.CHECK);
        systemTrustCheck.setText("Trust the certificates of the system trust store");
        systemTrustCheck.setLayoutData(GridDataBuilder.swtDefaults().span(3, 1).create());
        systemTrustCheck.addListener(SWT.Selection, e -> updateEnablement());

        // Each pathRow fills the first two columns and the browse button created right after it
        // takes the third, so these calls must stay paired and in this order.
        rootCaText = pathRow("Root CA file:");
        rootCaBrowse = browseButton(rootCaText, "Select Root CA File");
        clientCertText = pathRow("Client certificate:");
        clientCertBrowse = browseButton(clientCertText, "Select Client Certificate");
        clientKeyText = pathRow("Client key (optional):");
        clientKeyBrowse = browseButton(clientKeyText, "Select Client Key");

        new Label(this, SWT.NONE).setText("Key password:");
        keyPasswordText = new Text(this, SWT.BORDER | SWT.PASSWORD);
        keyPasswordText.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1).create());

        sshNote = new Label(this, SWT.WRAP);
        sshNote.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(3, 1).hint(420, SWT.DEFAULT).create());

        Link authLink = new Link(this, SWT.NONE);
        authLink.setText("X.509 authentication is configured on the <a>Authentication</a> tab.");
        authLink.setLayoutData(GridDataBuilder.swtDefaults().span(3, 1).create());
        // Does nothing until setAuthenticationTabOpener has been called.
        authLink.addListener(SWT.Selection, e -> {
            if (authenticationTabOpener != null) {
                authenticationTabOpener.run();
            }
        });
    }

    private Text pathRow(String label) {
        new Label(this, SWT.NONE).setText(label);
        Text text = new Text(this, SWT.BORDER);
        text.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
        return text;
    }

    private Button browseButton(Text target, String title) {
        Button button = new Button(this, SWT.PUSH);
        button.setText("Browse...");
        button.addListener(SWT.Selection, e -> {
            FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
            dialog.setText(title);
            // Starts the file dialog at the current path when one is typed; a null result means
            // the user cancelled, and the text is kept.
            if (!target.getText().isBlank()) {
                dialog.setFileName(target.getText());
            }
            String path = dialog.open();
            if (path != null) {
                target.setText(path);
            }
        });
        return button;
    }

    private void updateEnablement() {
        // The fields are enabled when SSL is on (enforcement counts as on) and the panel itself is
        // enabled; for example, enforcement with the box unticked still enables them, while a
        // disabled panel disables them all.
        boolean ssl = (useSslCheck.getSelection() || sslEnforced) && getEnabled();
        // The box can be changed only when SSL is optional, not enforced, and the panel is
        // enabled; with sslEnforced it stays ticked but locked.
        useSslCheck.setEnabled(sslOptional && !sslEnforced && getEnabled());
        for (Control control : new Control[] {protocolCombo, systemTrustCheck, clientCertText, clientCertBrowse,
                clientKeyText, clientKeyBrowse, keyPasswordText}) {
            control.setEnabled(ssl);
        }
        rootCaText.setEnabled(ssl);
        rootCaBrowse.setEnabled(ssl);
        // The note is computed only here, so it reflects the SSH state as of the last call.
        sshNote.setText(ssl && isSshTunnelInUse()
                ? "The connection goes through an SSH tunnel: TLS is negotiated with the MongoDB server at the end of the tunnel."
                : "");
    }

    private boolean isSshTunnelInUse() {
        Object ssh = sshState == null ? null : sshState.get();
        if (ssh instanceof Boolean inUse) {
            return inUse;
        }
        return ssh instanceof SshConfig config && config.isUseSsh();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // super.setEnabled comes first so that getEnabled in updateEnablement sees the new value.
        super.setEnabled(enabled);
        updateEnablement();
    }

    /**
     * Opens the Authentication tab (from the X.509 link).
     */
    public void setAuthenticationTabOpener(Runnable opener) {
        this.authenticationTabOpener = opener;
    }

    /**
     * With SSL enforced (X.509 authentication) the check box is ticked and locked.
     */
    public void setSslEnforced(boolean enforced) {
        this.sslEnforced = enforced;
        // Lifting enforcement leaves the box ticked and only removes the lock.
        if (enforced) {
            useSslCheck.setSelection(true);
        }
        updateEnablement();
    }

    /**
     * Whether the user may switch SSL off.
     */
    public void setSslOptional(boolean optional) {
        this.sslOptional = optional;
        updateEnablement();
    }

    public void setInfoText(String text) {
        // Null and empty text both hide the label.
        boolean show = !Strings.isNullOrEmpty(text);
        infoLabel.setText(Strings.nullToEmpty(text));
        infoLabel.setVisible(show);
        ((org.eclipse.swt.layout.GridData) infoLabel.getLayoutData()).exclude = !show;
        // Lays the panel out again with the changed flags so the row appears or disappears.
        layout(true, true);
    }

    // ------------------------------------------------------------------ state

    /**
     * Shows the settings; the panel edits this object on {@link #commitFields()}.
     */
    public void load(SslConfig config) {
        applyState(config);
    }

    /**
     * Shows the SSL settings carried by the options of a managed connection.
     */
    public void loadOptions(ConnectionOptions options) {
        // Builds a fresh config, so nothing of the previously shown state carries over; options
        // without a root CA path select the system trust store, and a missing TLS version shows as
        // Default.
        SslConfig config = new SslConfig();
        config.setSslEnabled(options.isUseSsl());
        config.setTlsProtocol(options.getTlsVersion() == null ? "" : options.getTlsVersion().getProtocol());
        config.setRootCaPath(options.getRootCaPath());
        config.setUseSystemTrustStore(Strings.isNullOrEmpty(options.getRootCaPath()));
        config.setClientCertPath(options.getClientCertPath());
        config.setClientKeyPath(options.getClientKeyPath());
        config.setKeyPassword(options.getClientCertPassword());
        config.setAllowInvalidHostnames(options.isAllowInvalidHostnames());
        config.setSniHost(options.getSniHost());
        config.setSslContext(options.getCertUsage());
        applyState(config);
    }

    /**
     * The settings shown (as of the last commit).
     */
    public SslConfig getState() {
        return state;
    }

    /**
     * Shows the given settings and edits them from now on.
     */
    public void applyState(SslConfig config) {
        // A null config becomes a new empty one; otherwise the caller's object itself is kept, and
        // commitFields later changes it.
        state = config == null ? new SslConfig() : config;
        useSslCheck.setSelection(state.isSslEnabled() || sslEnforced);
        String protocol = Strings.isNullOrEmpty(state.getTlsProtocol()) ? DEFAULT_PROTOCOL : state.getTlsProtocol();
        int index = protocolCombo.indexOf(protocol);
        // A protocol missing from the list is appended and stays in the combo; for example,
        // TLSv1.1 becomes a fourth item and is selected, and a later apply with the same value
        // finds it instead of adding it again.
        if (index < 0) {
            protocolCombo.add(protocol);
            index = protocolCombo.indexOf(protocol);
        }
        protocolCombo.select(index);
        systemTrustCheck.setSelection(state.isUseSystemTrustStore());
        // SWT's setText rejects null, so these lines need the state's paths and key password to be
        // non-null.
        rootCaText.setText(state.getRootCaPath());
        clientCertText.setText(state.getClientCertPath());
        clientKeyText.setText(state.getClientKeyPath());
        keyPasswordText.setText(new String(state.getKeyPassword()));
        updateEnablement();
    }

    /**
     * Writes the widgets into the shown settings. X.509 authentication needs SSL and a client
     * certificate.
     */
    public void commitFields() throws Exception {
        // All checks run before state is touched, so a thrown exception leaves state as it was;
        // because of this order, the missing-SSL message wins when both X.509 rules fail.
        boolean ssl = useSslCheck.getSelection() || sslEnforced;
        AuthMode mode = authMode == null ? null : authMode.get();
        if (mode == AuthMode.X509 && !ssl) {
            throw new Exception("X.509 authentication requires SSL. Please enable \"Use SSL protocol to connect\".");
        }
        if (mode == AuthMode.X509 && clientCertText.getText().isBlank()) {
            throw new Exception("X.509 authentication requires a client certificate.");
        }
        // For example, with SSL on, system trust unticked and a blank CA path, the box is ticked
        // and useSystemTrustStore is stored as true.
        if (ssl && !systemTrustCheck.getSelection() && rootCaText.getText().isBlank()) {
            // Without a CA file the JVM's default trust store is used; that is the system store.
            systemTrustCheck.setSelection(true);
        }
        state.setSslEnabled(ssl);
        state.setTlsProtocol(DEFAULT_PROTOCOL.equals(protocolCombo.getText()) ? "" : protocolCombo.getText());
        state.setUseSystemTrustStore(systemTrustCheck.getSelection());
        // Paths are stored stripped of surrounding whitespace, while the widgets keep the text as
        // typed.
        state.setRootCaPath(rootCaText.getText().strip());
        state.setClientCertPath(clientCertText.getText().strip());
        state.setClientKeyPath(clientKeyText.getText().strip());
        // Overwrites the previous password array with spaces before a new array from the text
        // field replaces it.
        java.util.Arrays.fill(state.getKeyPassword(), ' ');
        state.setKeyPassword(keyPasswordText.getText().toCharArray());
    }

    /**
     * Same as {@link #commitFields()}; invalid input is left as it is.
     */
    public void commitChanges() {
        // For callers that cannot handle a failed check: the error is logged at debug level and
        // state keeps its earlier values.
        try {
            commitFields();
        } catch (Exception e) {
            org.pmw.tinylog.Logger.debug("SSL settings not committed: {}", e.getMessage());
        }
    }

    /**
     * Whether SSL is on: the check box while the panel is shown, the committed settings after the
     * dialog closed.
     */
    public boolean isSslEnabled() {
        // Once the dialog is disposed its widgets can no longer be read, so the committed state
        // answers instead.
        if (useSslCheck.isDisposed()) {
            return state.isSslEnabled();
        }
        return useSslCheck.getSelection() || sslEnforced;
    }

    /**
     * This getter and those below read state, not the widgets, so they lag behind edits until
     * commitFields runs; getProtocol, getRootCa, getClientCert, getKey and getPassword are aliases
     * of their neighbours.
     */
    public String getSslProtocol() {
        return state.getTlsProtocol();
    }

    public String getProtocol() {
        return getSslProtocol();
    }

    public String getCertificatePath() {
        return state.getRootCaPath();
    }

    public String getRootCa() {
        return getCertificatePath();
    }

    public boolean isUseSystemTrustStore() {
        return state.isUseSystemTrustStore();
    }

    public String getClientCertificatePath() {
        return state.getClientCertPath();
    }

    public String getClientCert() {
        return getClientCertificatePath();
    }

    public String getClientKeyPath() {
        return state.getClientKeyPath();
    }

    public String getKey() {
        return getClientKeyPath();
    }

    /**
     * The client key password (the array itself, so it can be wiped).
     */
    public char[] getKeyPassword() {
        return state.getKeyPassword();
    }

    public char[] getPassword() {
        return getKeyPassword();
    }

    /**
     * The cipher, hostname check, SNI host and SSL context are never set from the widgets; they
     * come only from the config that was loaded.
     */
    public String getCipher() {
        return state.getCipher();
    }

    /**
     * How the server certificate is checked, as loaded (the panel does not change it).
     */
    public SslContext getVerifyMode() {
        return state.getSslContext();
    }

    public boolean isAllowInvalidHostnames() {
        return state.isAllowInvalidHostnames();
    }

    public String getSniHost() {
        return state.getSniHost();
    }
}
