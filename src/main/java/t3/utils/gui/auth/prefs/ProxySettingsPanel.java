/*
 * Builds and runs a preferences page for network proxy settings: a global proxy (protocol, host,
 * port), a tools section that chooses a network proxy, the system proxy or a direct connection
 * with optional Basic credentials, and an enterprise SSO domain. createControl builds the widgets
 * inside a vertically scrolling composite, then loadSettings fills their state from the EventBus
 * and AppSettings singletons. validate checks the global proxy fields, and applySettings writes
 * the widget values into EventBus and into a given AppSettings. save passes the shared AppSettings
 * instance, while the connectivity test and the SSO check pass a copy and run on a background task
 * behind a cancellable progress dialog. When the ROBO feature flag is enabled only the global
 * proxy section is built, and loadSettings, setErrorVisible and applySettings skip the other
 * widgets.
 */
package t3.utils.gui.auth.prefs;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.pmw.tinylog.Logger;

import t3.common.connection.proxy.ConnectionDefaults;
import t3.common.connection.proxy.ConnectionRepository;
import t3.common.connection.proxy.ProxyType;
import t3.common.license.client.LicenseChecker;
import app.utils.AppRuntime;
import app.utils.BackgroundTasks;
import app.utils.ErrorMessages;
import app.utils.FeatureFlag;
import app.utils.Platform;
import t3.utils.gui.dialogs.CustomMessageDialog;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.preferences.BasePage;
import t3.utils.gui.dialogs.prefs.InfoLabelSection;
import t3.utils.gui.dialogs.prefs.MessageSeverity;
import t3.utils.gui.dialogs.prefs.ProxyDetailsDialog;
import t3.utils.gui.dialogs.prefs.ProxyOptionButton;
import t3.utils.gui.preferences.ValidationError;
import t3.utils.gui.icons.IconFactory;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.Theme2;
import t3.utils.input.PortVerifyListener;
import t3.utils.proxy.ProxyEndpoint;
import t3.utils.proxy.ProxyMode;
import t3.utils.security.password.PasswordHolder;
import t3.utils.settings.AppSettings;
import t3.utils.settings.network.EventBus;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;

/**
 * Widgets are kept as fields so that loadSettings, validate and applySettings can read and write
 * them after createControl. Under the ROBO flag the tool-proxy, credential, error-panel and SSO
 * fields are never assigned and stay null.
 */
public class ProxySettingsPanel extends BasePage {

    private Combo protocolCombo;
    private Text hostText;
    private Text portText;
    private Text usernameText;
    private Text passwordText;

    private Button networkProxyButton;
    private ProxyOptionButton directConnectionButton;
    private Button systemProxyButton;

    /**
     * Not private. Its selection decides whether validate checks the global fields at all and
     * whether applySettings stores a parsed port or 0.
     */
    Button useProxyButton;
    private Button enterpriseSsoButton;
    private Text domainText;
    private Button checkValidityButton;
    private Composite errorPanel;
    /**
     * Kept so that setErrorVisible can flip its exclude flag. A hidden error panel is then dropped
     * from the grid layout instead of leaving an empty gap.
     */
    private GridData errorLayoutData;

    /**
     * Set by the failure callback of testConnectivity and read by showDetails. It stays null until
     * a connectivity test has failed.
     */
    private String errorMessage;

    public ProxySettingsPanel(Composite parent) {
        super(parent);
    }

    @Override
    protected void createControl(Composite composite) {
        ScrolledComposite scroll = new ScrolledComposite(composite, 512);
        scroll.setLayoutData(GridDataBuilder.builder().grab(true, true).build());
        // Stored in the inherited field so that checkSso and testConnectivity have a widget for
        // dialog shells and for SwtUtils.runOnUiThread.
        this.scrolledComposite = scroll;
        Composite scrollable = new Composite(scroll, 0);
        scrollable.setLayout(GridLayoutBuilder.builder().margins(25, 0).spacing(-1, 10).build());
        scrollable.setLayoutData(GridDataBuilder.builder().grab(true, false).build());
        buildProxySection(scrollable);
        // The error panel, the tool-proxy options and the SSO section exist only when the ROBO
        // flag is off. The later methods test the same flag before touching them.
        if (!FeatureFlag.ROBO.isEnabled()) {
            addSection(scrollable);
            createErrorPanel(scrollable);
            addSection(scrollable);
            createSsoSection(scrollable);
        }
        scroll.setContent(scrollable);
        scroll.setExpandHorizontal(true);
        scroll.setExpandVertical(true);
        // The minimum height is the preferred height of the finished content, so the scroll bar
        // appears once the viewport is shorter than all sections.
        scroll.setMinSize(scrollable.getSize().x, scrollable.computeSize(-1, -1).y);
        // The error panel starts hidden. This must come after createErrorPanel, because it uses
        // errorLayoutData; under ROBO it returns at once.
        setErrorVisible(false);
        // Runs last because it reads and sets every widget built above.
        loadSettings();
    }

    @Override
    protected void loadSettings() {
        EventBus events = EventBus.getInstance();
        this.useProxyButton.setSelection(events.isUseProxy());
        // The global protocol, host and port fields follow the checkbox that was just restored.
        setProxyFieldsEnabled(this.useProxyButton.getSelection());
        // Under ROBO none of the widgets below were created.
        if (FeatureFlag.ROBO.isEnabled()) {
            return;
        }
        // Stored settings map NO_PROXY to the direct option and SYSTEM to the system radio; any
        // other type leaves the options as they are. Without stored settings the network-proxy
        // radio is the default.
        if (events.hasProxySettings()) {
            switch (events.getConnectionRepository().getProxyType()) {
                case NO_PROXY:
                    selectMode(this.directConnectionButton);
                    break;
                case SYSTEM:
                    selectMode(this.systemProxyButton);
                    break;
            }
        } else {
            selectMode(this.networkProxyButton);
        }
        // Runs even when the switch selected nothing, so the credential fields still match the
        // direct option's current state.
        updateAuthFields();
        AppSettings settings = AppSettings.getInstance();
        this.enterpriseSsoButton.setSelection(settings.isEnterpriseSso());
        // The domain field and the Check validity button were created disabled, so they are
        // enabled here only if SSO was saved as on.
        updateSsoFieldsEnabled();
    }

    @Override
    public void refresh() {
        loadSettings();
    }

    @Override
    public ValidationError validate() {
        // Checks run only when the proxy checkbox is on, and the first failing one wins. Its
        // action puts focus on the offending widget. Example: host "proxy", port "0", protocol
        // HTTP passes the emptiness and protocol checks and then fails the range check in
        // isPortValid.
        boolean enabled = this.useProxyButton.getSelection();
        ProxyMode mode = ProxyMode.fromText(this.protocolCombo.getText());
        String host = this.hostText.getText().trim();
        String port = this.portText.getText().trim();
        if (enabled) {
            if (host.isEmpty()) {
                return new ValidationError("Network", "Please specify a host name or address.", () -> {
                    this.hostText.setFocus();
                });
            }
            if (port.isEmpty()) {
                return new ValidationError("Network", "Please specify a port number.", () -> {
                    this.portText.setFocus();
                });
            }
            if (mode == ProxyMode.NONE) {
                return new ValidationError("Network", "Please specify a protocol.", () -> {
                    this.protocolCombo.setFocus();
                });
            }
            if (!isPortValid()) {
                return new ValidationError("Network", "Please specify a valid port number.", () -> {
                    this.portText.setFocus();
                });
            }
            return null;
        }
        return null;
    }

    @Override
    public void save() {
        // Writes into the shared settings instance. A validation error returned by applySettings
        // is not used here.
        applySettings(AppSettings.getInstance());
    }

    /**
     * Nesting: a top row holds the bold header and a spacer, and the spacer holds the warning
     * group followed by the checkbox row, the protocol row and the host/port row.
     */
    private void buildProxySection(Composite parent) {
        Composite parent2 = createTopRow(parent);
        createProxyHeader(parent2);
        Composite composite = createSpacer(parent2);
        Composite composite2 = createGroup(composite);
        InfoLabelSection section = new InfoLabelSection(composite2, "Please note that in some cases the HTTP proxy configuration will not enable " + AppRuntime.getDisplayName() + "'s IntelliShell to connect through the given proxy, since the underlying MongoDB Shell does not support HTTP proxy connections.", MessageSeverity.WARNING);
        registerPair(section::getPair);
        // createUseProxyRow returns its two-column row, so the info label takes the second cell
        // beside the checkbox.
        SwtUtils.addInfoLabel(createUseProxyRow(composite), "This setting represents the global default and can be further customized by editing the settings of individual connections.");
        createProtocolCombo(createProtocolRow(composite));
        EventBus eventBus = EventBus.getInstance();
        // Needs the combo created on the previous line.
        selectProtocol(eventBus);
        Composite networkGroup = new Composite(composite, 0);
        // Four columns hold, in order, the host label, the host field, the port label and the port
        // field.
        networkGroup.setLayout(GridLayoutBuilder.builder().spacing(5, 0).numColumns(4).margins(5, 5).build());
        networkGroup.setLayoutData(GridDataBuilder.builder().grab(true, false).indent(20, 0).build());
        registerPair(() -> {
            String str = "Host name or address:";
            Label label = new Label(networkGroup, 0);
            label.setText(str);
            return new Pair<>(str, label);
        });
        createHostField(networkGroup, eventBus);
        registerPair(() -> {
            String str = "Port:";
            Label label = new Label(networkGroup, 0);
            label.setText(str);
            return new Pair<>(str, label);
        });
        this.portText = (Text) WidgetFactory2.textFactory.create(networkGroup);
        this.portText.addVerifyListener(new PortVerifyListener());
        this.portText.setLayoutData(GridDataBuilder.builder().sizeHint(51, -1).build());
        // A stored port is shown only in 1..65535. The 0 that applySettings stores when the proxy
        // is off therefore shows as an empty field.
        int port = eventBus.getProxyEndpoint().getPort();
        if (port > 0 && port <= 65535) {
            this.portText.setText(Integer.toString(port));
        }
        // Five characters fit "65535" but also "99999", so the numeric range is checked separately
        // by isPortValid.
        this.portText.setTextLimit(5);
        // Initial enabling from the stored flag; loadSettings applies the same rule again from the
        // restored checkbox.
        setProxyFieldsEnabled(eventBus.isUseProxy());
        section.layout(true, true);
    }

    @NotNull
    private Composite createUseProxyRow(Composite parent) {
        Composite composite = new Composite(parent, 0);
        composite.setLayout(GridLayoutBuilder.builder().spacing(5, 0).numColumns(2).margins(5, 5).build());
        composite.setLayoutData(GridDataBuilder.builder().grab(true, false).build());
        registerPair(() -> {
            // The field is assigned inside the supplier and is read later by loadSettings,
            // validate and applySettings.
            this.useProxyButton = new Button(composite, 32);
            String str = "Use proxy server configuration";
            this.useProxyButton.setText(str);
            this.useProxyButton.setToolTipText("When checked, every connection the application establishes, will go through a proxy.");
            this.useProxyButton.setLayoutData(GridDataBuilder.builder().alignment(4, 16777216).build());
            this.useProxyButton.addSelectionListener(new SelectionToggleListener(this));
            return new Pair<>(str, this.useProxyButton);
        });
        return composite;
    }

    private void createHostField(Composite composite, EventBus eventBus) {
        this.hostText = (Text) WidgetFactory2.textFactory.create(composite);
        this.hostText.setLayoutData(GridDataBuilder.builder().grab(true, false).build());
        this.hostText.setText(eventBus.getProxyEndpoint().getHost());
    }

    /**
     * The item is found by its display text. A mode other than HTTP or SOCKS clears the selection,
     * leaving the combo with no chosen protocol.
     */
    private void selectProtocol(EventBus eventBus) {
        switch (eventBus.getProxyEndpoint().getMode()) {
            case HTTP:
                this.protocolCombo.select(this.protocolCombo.indexOf("HTTP"));
                break;
            case SOCKS:
                this.protocolCombo.select(this.protocolCombo.indexOf("SOCKS"));
                break;
            default:
                this.protocolCombo.clearSelection();
                break;
        }
    }

    private void createProtocolCombo(Composite composite) {
        this.protocolCombo = (Combo) WidgetFactory2.comboFactory.create(composite);
        this.protocolCombo.setLayoutData(GridDataBuilder.builder().build());
        // Items use the ProxyMode display texts, because validate and applySettings turn the combo
        // text back into a mode with ProxyMode.fromText.
        this.protocolCombo.setItems(new String[]{ProxyMode.HTTP.getText(), ProxyMode.SOCKS.getText()});
    }

    @NotNull
    private Composite createProtocolRow(Composite composite) {
        Composite protocolGroup = new Composite(composite, 0);
        protocolGroup.setLayout(GridLayoutBuilder.builder().spacing(5, 0).numColumns(2).margins(5, 5).build());
        protocolGroup.setLayoutData(GridDataBuilder.builder().grab(true, false).indent(20, 0).build());
        registerPair(() -> {
            String str = "Protocol:";
            Label label = new Label(protocolGroup, 0);
            label.setText(str);
            label.setLayoutData(GridDataBuilder.builder().alignment(1, 16777216).build());
            return new Pair<>(str, label);
        });
        return protocolGroup;
    }

    @NotNull
    private static Composite createGroup(Composite parent) {
        Composite composite = new Composite(parent, 0);
        composite.setLayout(GridLayoutBuilder.builder().margins(5, 5).build());
        composite.setLayoutData(GridDataBuilder.builder().grab(true, false).build());
        return composite;
    }

    @NotNull
    private static Composite createSpacer(Composite composite) {
        Composite spacer = new Composite(composite, 0);
        spacer.setLayout(GridLayoutBuilder.builder().spacing(-1, 0).margins(0, 0).build());
        spacer.setLayoutData(GridDataBuilder.builder().grab(true, false).build());
        return spacer;
    }

    @NotNull
    private static Composite createTopRow(Composite composite) {
        Composite composite2 = new Composite(composite, 0);
        composite2.setLayout(GridLayoutBuilder.builder().spacing(-1, 5).padding(0, 0, 0, 10).build());
        composite2.setLayoutData(GridDataBuilder.builder().grab(true, false).build());
        return composite2;
    }

    private void createProxyHeader(Composite composite) {
        Composite proxyHeaderContainer = createGroup(composite);
        registerPair(() -> {
            Label label = new Label(proxyHeaderContainer, 0);
            label.setFont(JFaceResources.getFontRegistry().getBold("org.eclipse.jface.defaultfont"));
            String str = "Proxy for network access";
            label.setText(str);
            return new Pair<>(str, label);
        });
    }

    /**
     * Builds the tools section. It has a header row, a hidden error banner with four columns
     * (icon, message, View Details, close), and a three-column row: the network and system radios
     * with credentials, a vertical line, and the direct-connection option.
     */
    private void createErrorPanel(Composite owner) {
        // The last padding value below the section is 10 on Mac and 15 elsewhere.
        Composite container = createPaddedComposite(owner, Platform.isMac() ? 10 : 15);
        Composite headerComposite = createToolHeaderRow(container);
        registerPair(() -> {
            String licenceManager = "Proxy for " + AppRuntime.getDisplayName() + " tools";
            Label headerLabel = new Label(headerComposite, 0);
            headerLabel.setText(licenceManager);
            headerLabel.setFont(JFaceResources.getFontRegistry().getBold("org.eclipse.jface.defaultfont"));
            return new Pair(licenceManager, headerLabel);
        });
        // Creates errorPanel and errorLayoutData; the banner widgets that follow are parented to
        // errorPanel and need it first.
        createErrorContainer(container);
        Label error = new Label(this.errorPanel, 0);
        error.setImage(IconRegistry.get(IconKey.Error));
        Composite errorTextComposite = new Composite(this.errorPanel, 0);
        errorTextComposite.setLayout(GridLayoutBuilder.builder().build());
        errorTextComposite.setLayoutData(GridDataBuilder.builder().grab(true, false).alignment(4, 16777216).build());
        StyledText text = new StyledText(errorTextComposite, 64);
        text.setText("Connectivity failure. %1$s could not connnect.".formatted(AppRuntime.getDisplayName()));
        text.setEditable(false);
        StyleRange range = new StyleRange();
        range.start = 0;
        // 21 characters cover exactly "Connectivity failure.", so only that sentence gets the
        // style and the rest of the message stays plain.
        range.length = 21;
        range.fontStyle = 1;
        text.setStyleRange(range);
        text.setLayoutData(GridDataBuilder.builder().grab(true, false).build());
        Button viewDetails = new Button(this.errorPanel, 8);
        viewDetails.setText("View Details");
        viewDetails.addSelectionListener(new ResultsPanel(this));
        Label close = new Label(this.errorPanel, 8);
        close.setImage(new IconFactory().create(IconKey.ClosePanel));
        close.addMouseListener(new ErrorCloseListener(this));
        Color bg3 = Theme.getColor("error-diagnostic-composite-background", new RGB(253, 231, 233));
        Color bg = Theme.getColor("error-diagnostic-button-background", new RGB(159, 92, 92));
        Color border = Theme.getColor("warning-composite-foreground", new RGB(188, 188, 188));
        // In a dark theme the banner and its text take a system colour instead of the theme
        // colours.
        if (Theme2.current.isDark()) {
            this.errorPanel.setBackground(getHostComposite().getDisplay().getSystemColor(2));
            text.setForeground(getHostComposite().getDisplay().getSystemColor(2));
        }
        error.setBackground(bg3);
        text.setBackground(bg3);
        viewDetails.setBackground(bg);
        viewDetails.setForeground(getHostComposite().getDisplay().getSystemColor(1));
        close.setBackground(bg3);
        // The banner draws its own rounded background and border, using the same colour as its
        // icon, text and close label so they blend in.
        addPaintBorder(border, bg3);
        // A second label in the same header row, below the bold title.
        registerPair(() -> {
            String licenceManager = "Proxy for License Manager, AI Helper and Team Sharing access";
            Label headerLabel = new Label(headerComposite, 0);
            headerLabel.setText(licenceManager);
            return new Pair(licenceManager, headerLabel);
        });
        Composite toolRowContainer = new Composite(container, 0);
        // Three columns: the proxy options group, the vertical line added by
        // createUseProxyRowSpacer, and the direct-connection column.
        toolRowContainer.setLayout(GridLayoutBuilder.builder().spacing(-1, 0).margins(0, 0).numColumns(3).build());
        toolRowContainer.setLayoutData(GridDataBuilder.builder().grab(true, false).build());
        Composite proxyLicenceGroup = new Composite(toolRowContainer, 0);
        proxyLicenceGroup.setLayout(GridLayoutBuilder.builder().spacing(10, 5).margins(5, 0).padding(0, 0, 5, 0).numColumns(3).build());
        proxyLicenceGroup.setLayoutData(GridDataBuilder.builder().grab(false, false).build());
        // First row of this three-column group: "Use:", then the network-proxy radio and the
        // system-proxy radio.
        new Label(proxyLicenceGroup, 0).setText("Use:");
        registerPair(() -> {
            String str = "Network access proxy config.";
            this.networkProxyButton = createRadioButton(proxyLicenceGroup, str);
            return new Pair(str, this.networkProxyButton);
        });
        registerPair(() -> {
            String str = "System proxy config.";
            this.systemProxyButton = createRadioButton(proxyLicenceGroup, str);
            return new Pair(str, this.systemProxyButton);
        });
        // The empty composite fills the first column under "Use:", so the credentials caption
        // spanning the other two columns lines up with the radios.
        createSeparator(proxyLicenceGroup);
        Composite proxyLicenceComposite = new Composite(proxyLicenceGroup, 0);
        proxyLicenceComposite.setLayout(GridLayoutBuilder.builder().spacing(5, 0).numColumns(2).margins(5, 0).padding(0, 0, 10, 0).build());
        proxyLicenceComposite.setLayoutData(GridDataBuilder.builder().grab(true, false).span(2, 1).build());
        registerPair(() -> {
            String str = "Basic auth credentials:";
            Label label2 = new Label(proxyLicenceComposite, 0);
            label2.setText(str);
            label2.setLayoutData(GridDataBuilder.builder().grab(false, false).alignment(SWT.LEFT, SWT.CENTER).build());
            return new Pair(str, label2);
        });
        SwtUtils.addInfoLabel(proxyLicenceComposite, "Introduce your credentials here if your proxy uses Basic authentication.\n\nLeave this blank if your proxy doesn't require authentication, or uses an authentication method other than Basic, such as NTLM.");
        // Same trick for the next row, so the username and password grid is indented under the
        // radios.
        createSeparator(proxyLicenceGroup);
        Composite composite = new Composite(proxyLicenceGroup, 0);
        composite.setLayout(GridLayoutBuilder.builder().spacing(5, 5).margins(5, 0).padding(0, 0, 5, 0).numColumns(2).build());
        composite.setLayoutData(GridDataBuilder.builder().grab(true, false).sizeHint(0, -1).span(2, 1).build());
        registerPair(() -> {
            String str = "Username:";
            Label headerLabel = new Label(composite, 0);
            headerLabel.setText(str);
            return new Pair(str, headerLabel);
        });
        this.usernameText = (Text) WidgetFactory2.textFactory.create(composite);
        this.usernameText.setLayoutData(GridDataBuilder.builder().grab(true, false).alignment(4, 4).build());
        EventBus events = EventBus.getInstance();
        // Prefilled from the stored repository, which applySettings later overwrites with this
        // field's text.
        this.usernameText.setText(events.getConnectionRepository().getUsername());
        registerPair(() -> {
            String str = "Password:";
            Label headerLabel = new Label(composite, 0);
            headerLabel.setText(str);
            return new Pair(str, headerLabel);
        });
        this.passwordText = (Text) WidgetFactory2.passwordFactory.create(composite);
        this.passwordText.setLayoutData(GridDataBuilder.builder().grab(true, false).alignment(4, 4).build());
        // The stored password is read as characters; null empties the field, and setTextChars
        // avoids building a String from it.
        events.getConnectionRepository().getPassword().observe((Consumer<char[]>) passwordChars -> {
            if (passwordChars != null) {
                this.passwordText.setTextChars(passwordChars);
            } else {
                this.passwordText.setText("");
            }
        });
        Button testButton = new Button(composite, 64);
        testButton.setText("Test connectivity");
        testButton.setLayoutData(GridDataBuilder.builder().alignment(131072, 4).grab(true, false).span(2, 0).build());
        testButton.addSelectionListener(new DocumentsViewHost(this));
        // Adds the vertical line as the middle column of toolRowContainer, after
        // proxyLicenceGroup.
        createUseProxyRowSpacer(toolRowContainer);
        Composite composite2 = new Composite(toolRowContainer, 0);
        composite2.setLayout(GridLayoutBuilder.builder().spacing(-1, 5).margins(5, 5).build());
        composite2.setLayoutData(GridDataBuilder.builder().grab(true, false).build());
        registerPair(() -> {
            String str1 = AppRuntime.getDisplayName() + " will connect directly, bypassing any configured system proxy";
            // The option's callback routes through selectMode, which clears the two radios, so the
            // three choices act as one group. It starts unselected until loadSettings picks one.
            this.directConnectionButton = new ProxyOptionButton(composite2, "Direct connection", str1, () -> {
                selectMode(this.directConnectionButton);
            });
            this.directConnectionButton.setSelected(false);
            return this.directConnectionButton.getPair();
        });
        Composite composite1 = new Composite(container, 0);
        composite1.setLayout(GridLayoutBuilder.builder().spacing(5, 0).margins(5, 0).build());
        composite1.setLayoutData(GridDataBuilder.builder().grab(true, false).build());
    }

    private void addPaintBorder(Color border, Color bg) {
        // Fills the whole area and then outlines it one pixel short of the size, so the rounded
        // border stays inside the widget's bounds.
        this.errorPanel.addPaintListener(paintEvent -> {
            Point point = this.errorPanel.getSize();
            paintEvent.gc.setLineStyle(1);
            paintEvent.gc.setForeground(border);
            paintEvent.gc.setBackground(bg);
            paintEvent.gc.fillRoundRectangle(0, 0, point.x, point.y, 5, 5);
            paintEvent.gc.drawRoundRectangle(0, 0, point.x - 1, point.y - 1, 5, 5);
        });
    }

    private void createErrorContainer(Composite parent) {
        Composite composite = createGroup(parent);
        this.errorPanel = new Composite(composite, 0);
        // The same GridData object is kept in a field, so changing its exclude flag later affects
        // this panel's layout.
        this.errorLayoutData = GridDataBuilder.builder().grab(true, false).alignment(16384, 128).build();
        this.errorPanel.setLayout(GridLayoutBuilder.builder().indent(10).margins(5, 5).numColumns(4).build());
        this.errorPanel.setLayoutData(this.errorLayoutData);
    }

    @NotNull
    private static Composite createToolHeaderRow(Composite container) {
        Composite headerComposite = new Composite(container, 0);
        headerComposite.setLayout(GridLayoutBuilder.builder().margins(5, 10).spacing(0, 15).build());
        headerComposite.setLayoutData(GridDataBuilder.builder().grab(true, false).build());
        return headerComposite;
    }

    @NotNull
    private static Composite createPaddedComposite(Composite composite, int i) {
        Composite containerSection;
        containerSection = new Composite(composite, 0);
        containerSection.setLayout(GridLayoutBuilder.builder().spacing(0, 5).padding(0, 0, 0, i).build());
        containerSection.setLayoutData(GridDataBuilder.builder().grab(true, false).build());
        return containerSection;
    }

    private Button createRadioButton(Composite composite, String str) {
        // Starts unselected. RadioButtonListener receives the page and this button, so a click can
        // be routed to selectMode with the button as source.
        Button button = new Button(composite, 16);
        button.setText(str);
        button.setLayoutData(GridDataBuilder.builder().build());
        button.setSelection(false);
        button.addSelectionListener(new RadioButtonListener(this, button));
        return button;
    }

    /**
     * Builds the single sign on section: a bold header, the enterprise checkbox, then a two-column
     * grid with the domain field and a right-aligned Check validity button.
     */
    private void createSsoSection(Composite owner) {
        Composite ssoContainer = new Composite(owner, 0);
        ssoContainer.setLayout(GridLayoutBuilder.builder().spacing(-1, 5).build());
        ssoContainer.setLayoutData(GridDataBuilder.builder().grab(true, true).build());
        Composite headerComposite = createGroup(ssoContainer);
        registerPair(() -> {
            Label headerLabel = new Label(headerComposite, 0);
            headerLabel.setFont(JFaceResources.getFontRegistry().getBold("org.eclipse.jface.defaultfont"));
            String ssoStr = "Single sign on";
            headerLabel.setText(ssoStr);
            return new Pair(ssoStr, headerLabel);
        });
        Composite toolRowContainer = new Composite(ssoContainer, 0);
        toolRowContainer.setLayout(GridLayoutBuilder.builder().spacing(-1, 0).margins(0, 0).build());
        toolRowContainer.setLayoutData(GridDataBuilder.builder().grab(true, true).build());
        Composite certAuthGroup = new Composite(toolRowContainer, 0);
        certAuthGroup.setLayout(GridLayoutBuilder.builder().spacing(5, 0).numColumns(2).margins(5, 5).build());
        certAuthGroup.setLayoutData(GridDataBuilder.builder().grab(true, false).build());
        registerPair(() -> {
            String str = "Use enterprise identity provider";
            this.enterpriseSsoButton = new Button(certAuthGroup, 32);
            this.enterpriseSsoButton.setText(str);
            this.enterpriseSsoButton.addSelectionListener(new EnterpriseSsoListener(this));
            return new Pair(str, this.enterpriseSsoButton);
        });
        // Extra space below the SSO section: 40 on Mac, 60 elsewhere.
        int bottomMargin = Platform.isMac() ? 40 : 60;
        Composite composite = new Composite(toolRowContainer, 0);
        composite.setLayout(GridLayoutBuilder.builder().spacing(5, 5).margins(5, 0).padding(0, 0, 5, bottomMargin).numColumns(2).build());
        composite.setLayoutData(GridDataBuilder.builder().grab(true, false).build());
        registerPair(() -> {
            String domain = "Domain:";
            Label headerLabel = new Label(composite, 0);
            headerLabel.setText(domain);
            return new Pair(domain, headerLabel);
        });
        this.domainText = (Text) WidgetFactory2.textFactory.create(composite);
        this.domainText.setLayoutData(GridDataBuilder.builder().grab(true, false).alignment(4, 4).build());
        String ssoDomain = AppSettings.getInstance().getSsoDomain();
        if (ssoDomain != null) {
            this.domainText.setText(ssoDomain);
        }
        // Disabled until updateSsoFieldsEnabled sees the checkbox selected, which loadSettings
        // does after restoring it.
        this.domainText.setEnabled(false);
        this.checkValidityButton = new Button(composite, 64);
        this.checkValidityButton.setLayoutData(GridDataBuilder.builder().alignment(131072, 4).grab(true, false).span(2, 0).build());
        this.checkValidityButton.setText("Check validity");
        this.checkValidityButton.addSelectionListener(new CheckValidityListener(this));
    }

    /**
     * The domain field and the validity button are usable only while the enterprise SSO checkbox
     * is selected.
     */
    final void updateSsoFieldsEnabled() {
        boolean z = this.enterpriseSsoButton.getSelection();
        this.domainText.setEnabled(z);
        this.checkValidityButton.setEnabled(z);
    }

    /**
     * Works on a copy of AppSettings, so the saved page settings are left as they were;
     * applySettings still writes the proxy values into the EventBus singleton. Invalid global
     * proxy fields stop the check with an error dialog.
     */
    final void checkSso() {
        AppSettings settings = AppSettings.getInstance().copy();
        ValidationError result = applySettings(settings);
        if (result != null) {
            MessageDialogs.showErrorMessage(this.scrolledComposite.getShell(), result.title, result.description);
            return;
        }
        Dialog dialog = new CustomMessageDialog(this.scrolledComposite.getShell(), "Check SSO setting", null, "Checking SSO setting...", 0, new String[]{"Cancel"}, -1);
        ListenableFuture<Void> future = BackgroundTasks.submit(() -> {
            // Reads the domain that applySettings just copied, trimmed, from domainText, and
            // passes 30000 as the timeout argument.
            new LicenseChecker(ConnectionDefaults.getDefaults()).verifySso(settings.getSsoDomain(), 30000);
            return null;
        }, "Check SSO setting");
        // true only while the progress dialog is open; results are shown only if it was not cancelled
        AtomicReference<Boolean> isShown = new AtomicReference<>(false);
        // On success the dialog is closed in every case, but the info message appears only if the
        // dialog was still open, i.e. not cancelled.
        BackgroundTasks.addCallback(future, v -> SwtUtils.runOnUiThread(this.scrolledComposite, () -> {
            boolean isShownX = isShown.get().booleanValue();
            dialog.close();
            if (isShownX) {
                MessageDialogs.showInfoMessage(this.scrolledComposite.getShell(), "Check SSO setting", "Check successful");
            }
        }), e -> {
            // Failures are logged even when the user cancelled; the throwable dialog follows only
            // if the progress dialog was still shown.
            Logger.error(e);
            SwtUtils.runOnUiThread(this.scrolledComposite, () -> {
                boolean isShownX = isShown.get().booleanValue();
                dialog.close();
                if (isShownX) {
                    MessageDialogs.showThrowableDialog(this.scrolledComposite.getShell(), "Check failed", e);
                }
            });
        });
        // The flag is true only while open() is running, so this relies on open() returning only
        // after the dialog closes. A callback arriving after Cancel sees false and shows nothing.
        isShown.set(true);
        dialog.open();
        isShown.set(false);
    }

    /** The vertical line between the tools proxy options and the direct connection option. */
    private static void createUseProxyRowSpacer(Composite composite) {
        Label line = new Label(composite, SWT.SEPARATOR | SWT.VERTICAL);
        line.setLayoutData(GridDataBuilder.builder().alignment(SWT.CENTER, SWT.FILL).grab(false, true).indent(10, 0).build());
    }

    private void createSeparator(Composite composite) {
        // Empty horizontally grabbing cell used only to fill a grid column; it draws nothing.
        Composite separator = new Composite(composite, 0);
        separator.setLayout(GridLayoutBuilder.builder().build());
        separator.setLayoutData(GridDataBuilder.builder().grab(true, false).build());
    }

    /**
     * Enables or disables the three global proxy inputs; the host and port are still saved as
     * typed even while disabled.
     */
    final void setProxyFieldsEnabled(boolean enabled) {
        this.protocolCombo.setEnabled(enabled);
        this.hostText.setEnabled(enabled);
        this.portText.setEnabled(enabled);
    }

    /**
     * Credentials make no sense for a direct connection, so they are disabled then; applySettings
     * also clears them in that case.
     */
    private void updateAuthFields() {
        if (shouldSkipAuthUpdate()) {
            return;
        }
        boolean noProxy = this.directConnectionButton.isSelected();
        this.usernameText.setEnabled(!noProxy);
        this.passwordText.setEnabled(!noProxy);
    }

    private boolean shouldSkipAuthUpdate() {
        // Skips the update when the option or either credential field is disposed or reported
        // unusable, such as after the page is torn down.
        return this.directConnectionButton.isDisposed() || SwtUtils.isUnusable(this.usernameText) || SwtUtils.isUnusable(this.passwordText);
    }

    /**
     * Same pattern as checkSso: validate and apply into a copy, check on a background task, show a
     * cancellable progress dialog, and report only if it was not cancelled.
     */
    final void testConnectivity() {
        AppSettings settings = AppSettings.getInstance().copy();
        ValidationError result = applySettings(settings);
        if (result != null) {
            MessageDialogs.showErrorMessage(this.scrolledComposite.getShell(), result.title, result.description);
            return;
        }
        Dialog dialog = new CustomMessageDialog(this.scrolledComposite.getShell(), "Test connectivity", null, "Testing connectivity...", 0, new String[]{"Cancel"}, -1);
        ListenableFuture<Void> future = BackgroundTasks.submit(() -> {
            // Passes 30000 as the timeout argument of the connection check.
            new LicenseChecker().checkConnection(30000);
            return null;
        }, "License Manager connectivity check");
        // true only while the progress dialog is open; results are shown only if it was not cancelled
        AtomicReference<Boolean> isShown = new AtomicReference<>(false);
        BackgroundTasks.addCallback(future, v -> SwtUtils.runOnUiThread(this.scrolledComposite, () -> {
            boolean isShownX = isShown.get().booleanValue();
            dialog.close();
            if (isShownX) {
                // On success the error banner is hidden in a separately queued runnable, before
                // the success message is shown.
                SwtUtils.runOnUiThread(this.scrolledComposite, () -> setErrorVisible(false));
                MessageDialogs.showInfoMessage(this.scrolledComposite.getShell(), "Test connectivity", "Connection successful");
            }
        }), e -> {
            Logger.error(e);
            // Stored before any UI work so that showDetails, run later on the UI thread, finds the
            // text of this failure.
            this.errorMessage = ErrorMessages.format("", e);
            // The error banner is shown even if the user cancelled; only the details dialog below
            // depends on the flag.
            SwtUtils.runOnUiThread(this.scrolledComposite, () -> setErrorVisible(true));
            SwtUtils.runOnUiThread(this.scrolledComposite, () -> {
                boolean isShownX = isShown.get().booleanValue();
                dialog.close();
                if (isShownX) {
                    showDetails(settings);
                }
            });
        });
        isShown.set(true);
        dialog.open();
        isShown.set(false);
    }

    private boolean isPortValid() {
        // parseIntOrNull yields null for text that is not a number. Example: "65536" parses but
        // fails the upper bound, and "0" fails the lower one.
        Integer port = SwtUtils.parseIntOrNull(this.portText);
        return port != null && port.intValue() > 0 && port.intValue() < 65536;
    }

    /**
     * Returns the first validation error without writing anything. Otherwise it writes the global
     * proxy to the EventBus singleton and to appSettings, then, unless ROBO is on, the SSO values,
     * the custom-proxy flag, the proxy type and the credentials.
     */
    final ValidationError applySettings(AppSettings appSettings) {
        ValidationError result = validate();
        if (result != null) {
            return result;
        }
        boolean enabled = this.useProxyButton.getSelection();
        ProxyMode mode = ProxyMode.fromText(this.protocolCombo.getText());
        String host = this.hostText.getText().trim();
        String port = this.portText.getText().trim();
        // Parsing is safe here because validate has already checked the port when the proxy is
        // enabled. When disabled, 0 is stored whatever the text, e.g. "abc".
        int port2 = enabled ? Integer.parseInt(port) : 0;
        EventBus events = EventBus.getInstance();
        // The EventBus singleton is written no matter which AppSettings object was passed, so a
        // test run on a copy changes it too.
        events.setUseProxy(enabled);
        events.setHost(host);
        events.setPort(port2);
        events.setMode(mode);
        appSettings.setUseProxy(enabled);
        appSettings.setProxyEndpoint(new ProxyEndpoint(mode, host, port2));
        if (!FeatureFlag.ROBO.isEnabled()) {
            boolean enterpriseSso = this.enterpriseSsoButton.getSelection();
            String domain = this.domainText.getText().trim();
            appSettings.setEnterpriseSso(enterpriseSso);
            appSettings.setSsoDomain(domain);
            // True when the network-proxy radio is off, that is when the system or direct option
            // is chosen, or none at all.
            boolean noProxy = !this.networkProxyButton.getSelection();
            appSettings.setUseCustomProxy(noProxy);
            events.setUseCustomProxy(noProxy);
            ConnectionRepository repository = appSettings.getConnectionRepository();
            // Only the direct and system choices set a proxy type; with the network radio the
            // repository's stored type is left unchanged.
            if (this.directConnectionButton.isSelected()) {
                repository.setProxyType(ProxyType.NO_PROXY);
                events.setConnectionRepository(repository);
            }
            if (this.systemProxyButton.getSelection()) {
                repository.setProxyType(ProxyType.SYSTEM);
                events.setConnectionRepository(repository);
            }
            // A direct connection stores an empty username and password, discarding what the
            // fields hold.
            if (this.directConnectionButton.isSelected()) {
                repository.setUsername("");
                repository.setPassword(new PasswordHolder("".toCharArray()));
                events.setConnectionRepository(repository);
            } else {
                repository.setUsername(this.usernameText.getText());
                repository.setPassword(new PasswordHolder(this.passwordText.getTextChars()));
                events.setConnectionRepository(repository);
            }
            return null;
        }
        return null;
    }

    /**
     * Clears all three choices and then selects the one that is the same object as source. Any
     * other object leaves all three off, and the credential fields then stay enabled.
     */
    final void selectMode(Object source) {
        this.networkProxyButton.setSelection(false);
        this.systemProxyButton.setSelection(false);
        this.directConnectionButton.setSelected(false);
        if (source == this.networkProxyButton) {
            this.networkProxyButton.setSelection(true);
        } else if (source == this.systemProxyButton) {
            this.systemProxyButton.setSelection(true);
        } else if (source == this.directConnectionButton) {
            this.directConnectionButton.setSelected(true);
        }
        updateAuthFields();
    }

    /**
     * Excluding the panel from layout, not just hiding it, removes its space. The three pack calls
     * resize the group, the padded section container and the scrollable content, in that order.
     */
    final void setErrorVisible(boolean visible) {
        if (FeatureFlag.ROBO.isEnabled()) {
            return;
        }
        this.errorLayoutData.exclude = !visible;
        this.errorPanel.setVisible(visible);
        this.errorPanel.getParent().pack();
        this.errorPanel.getParent().getParent().pack();
        this.errorPanel.getParent().getParent().getParent().pack();
    }

    /**
     * Shows the last failure text together with the settings copy that was tested.
     */
    final void showDetails(AppSettings settings) {
        new ProxyDetailsDialog(getHostComposite().getShell(), this.errorMessage, settings).open();
    }
}
