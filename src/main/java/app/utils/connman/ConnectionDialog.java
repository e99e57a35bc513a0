/*
 * Edits one MongoDB connection definition in a modal SWT dialog, keeping every setting in fields
 * that sit between a ConnectionConfig and the widgets. loadConnection (folder resolution, then
 * loadState) copies a config into those fields. populateFields pushes them into the widgets,
 * collectFields validates widget input back into the fields, and buildConnection assembles a new
 * ConnectionConfig from them. A connection must be loaded through openConnection or
 * openWithDefaults before the dialog area is built, because widget creation reads
 * currentConnection and historyOptions. Per-type server and read-preference areas sit in two
 * StackLayouts switched by onTypeChanged, and folders resolve against the list given to
 * setFolderItems.
 */
package app.utils.connman;

import com.google.common.base.Strings;
import com.mongodb.Tag;
import com.mongodb.TagSet;
import com.mongodb.WriteConcern;

import inet.ipaddr.HostName;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Logger;

import t3.core.history.HistoryUtils;
import t3.eldanex.gui.ssh.profiles.store.SshProfileStore;
import t3.nodes.IMongoConfig;
import app.utils.AppConfig;
import app.utils.AppRuntime;
import app.utils.Feature;
import app.utils.FolderListProvider;
import app.utils.OsInfo;
import t3.utils.telemetry.Telemetry;
import t3.utils.automation.AutomationIds;
import t3.utils.connman.hosts.Server;
import t3.utils.connman.ids.IdGenerator;
import t3.utils.connman.shell.ShellPreferencesComposite;
import t3.utils.connman.ssl.SslConfig;
import t3.utils.connman.tools.IntelliShellPanel;
import app.utils.gui.ColorFactory;
import app.utils.gui.EnumComboBox;
import app.utils.gui.FontKey;
import app.utils.gui.FontSettings;
import app.utils.gui.HintTextBox;
import t3.utils.gui.dialogs.AbstractDialog;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.keybinding.KeyListeners;
import t3.utils.keybinding.ShortcutAction;
import t3.utils.keybinding.ShortcutTable;
import t3.utils.prefs.GlobalPreferences;
import t3.utils.proxy.CustomProxy;
import t3.utils.proxy.DefaultProxy;
import t3.utils.proxy.DirectProxy;
import t3.utils.proxy.ProxyProtocol;
import t3.utils.proxy.ProxySettings;
import t3.utils.shell.ShellKind;
import t3.utils.shells.ShellSource;
import t3.utils.ssh.ProfileSshPanel;
import t3.utils.ssh.SshConfig;
import t3.utils.ssh.SshPanel;
import t3.utils.swt.ColorPalette;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.PipelineBar;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory;
import t3.utils.tools.ToolsOption;
import t3.utils.tools.ToolsSettings;

/**
 * Serves as a FolderListProvider through getFolders, which hands out folderItems itself.
 * assignFolder appends newly created folders to that same list, so readers of getFolders also see
 * folders that so far exist only in newConnections.
 */
public class ConnectionDialog extends AbstractDialog implements FolderListProvider {
    protected final ConnectionManager connectionManager;
    protected final String initialUri;
    private final String registeredFrom = "connectionDialog";
    /**
     * Working read-preference tag lists, one for each connection type that has tags. Each is the
     * live input of its tag viewer in createReadPrefTagsSection and is edited in place there.
     * collectFields then assigns these same list objects to the matching *ReadPrefTags fields,
     * which buildConnection stores.
     */
    private final List<TagSet> replicaSetTags = new ArrayList<>();
    private final List<TagSet> shardedClusterTags = new ArrayList<>();
    private final List<TagSet> dnsSeedlistTags = new ArrayList<>();
    /**
     * Shared with the FolderComboGroup built in createDialogArea. isValid sets it to true whenever
     * the selected folder cannot be resolved or is not writable, and to false otherwise.
     */
    private final AtomicBoolean folderInvalid = new AtomicBoolean(false);
    /**
     * Result of the SSH profile store lookup, taken once per dialog. okPressed copies the selected
     * profile name only when this is present and the SSH tab is a ProfileSshPanel.
     */
    final Optional<?> sshProvider = SshProfileStore.lookup();
    /**
     * Folder configs searched by assignFolder. setFolderItems refills this list in place, so the
     * object returned by getFolders stays the same for the dialog's lifetime.
     */
    private final List<IMongoConfig> folderItems = new ArrayList<>();
    /**
     * Folder configs that assignFolder created for path levels with no existing match, in creation
     * order with parents before children. Nothing in this class removes entries, and
     * getNewConnections returns this list.
     */
    private final List<ConnectionConfig> newConnections = new ArrayList<>();
    EnumComboBox<ConnectionType> connectionTypeSelector;
    Composite connectionTypeStack;
    Composite standaloneArea;
    Composite replicaSetArea;
    Composite shardedClusterArea;
    Composite dnsSeedlistArea;
    Composite readPrefStack;
    Composite replicaSetReadPrefArea;
    Composite shardedReadPrefArea;
    Composite dnsReadPrefArea;
    Composite emptyReadPrefArea;
    AuthConfig authConfig;
    AuthenticationPanel authTab;
    private PipelineBar tabFolder;
    private Composite serverTabArea;
    private Composite intelliShellTabArea;
    private Composite mongoToolsTabArea;
    private Composite authenticationTabArea;
    private Composite sslTabArea;
    private Composite sshTabArea;
    private Composite proxyTabArea;
    private Composite advancedTabArea;
    private Text connectionNameText;
    private Combo folderCombo;
    private Button saveButton;
    /**
     * Starts black and is replaced by loadState through setConnectionColor; buildConnection writes
     * it into the connection's color settings.
     */
    private Color connectionColor = ColorFactory.rgb(0, 0, 0);
    /**
     * Turns true only when a color is picked from the palette menu, not when loadState sets the
     * initial color, so isColorChanged reports user picks alone.
     */
    private boolean colorChanged = false;
    private ToolBar colorToolBar;
    private String connectionName;
    ListViewer replicaSetMembersViewer;
    private Button addReplicaMemberButton;
    private Button removeReplicaMemberButton;
    private Button discoverReplicaMemberButton;
    private Button editReplicaMemberButton;
    private Button retryWritesCheck;
    private Button loadBalancedCheck;
    private HintTextBox dnsServerText;
    private Text replicaSetNameText;
    private Text dnsReplicaSetNameText;
    private Text srvServiceNameText;
    private EnumComboBox<ReadPreferenceOption> readPrefCombo;
    private EnumComboBox<ReadPreferenceOption> shardedReadPrefCombo;
    private EnumComboBox<ReadPreferenceOption> dnsReadPrefCombo;
    private Button readOnlyLockCheck;
    private Text standaloneHostText;
    private Text standalonePortText;
    private ListViewer shardedHostsViewer;
    private Button addHostButton;
    private Button removeHostButton;
    private Button editHostButton;
    /**
     * Derived, not chosen: collectFields sets SRV for a DNS seedlist connection and STANDARD for
     * every other type.
     */
    private ConnectionMode connectionMode;
    private ConnectionType connectionType;
    private Server standaloneAddress;
    /**
     * Replica set members and sharded hosts are re-sorted with Collections.sort after each load
     * and add. They are the live inputs of their list viewers, so changes show after a viewer
     * refresh without resetting the input.
     */
    private List<Server> replicaSetMembers = new ArrayList<>();
    private List<Server> shardedHosts = new ArrayList<>();
    private String dnsSeedlist = "";
    private String replicaSetName = "";
    private String dnsReplicaSetName = "";
    private String srvServiceName = "";
    /**
     * Each connection type keeps its own read preference and tag list. The tag fields begin as
     * immutable empty lists and point at the working lists only once collectFields has run.
     */
    private ReadPreferenceOption readPreference = ReadPreferenceOption.DEFAULT;
    private List<TagSet> replicaSetReadPrefTags = Collections.emptyList();
    private ReadPreferenceOption shardedReadPreference = ReadPreferenceOption.DEFAULT;
    private List<TagSet> shardedReadPrefTags = Collections.emptyList();
    private ReadPreferenceOption dnsReadPreference = ReadPreferenceOption.DEFAULT;
    private List<TagSet> dnsReadPrefTags = Collections.emptyList();
    /**
     * Read from or written to a widget only when the read-only lock check exists, which depends on
     * the READ_ONLY_LOCK feature.
     */
    private boolean readOnlyLock = false;
    private UUID folderId;
    UUID connectionId;
    private UUID ownerId;
    SshPanel sshSettings;
    String sshProfileName;
    private SshConfig sshConfig;
    SslSettingsPanel sslTab;
    private SslConfig proxyConfig;
    private Text maxIdleTimeText;
    private Text maxPoolSizeText;
    private Text serverSelectionTimeoutText;
    private Text socketTimeoutText;
    private Text connectTimeoutText;
    private Text applicationNameText;
    private int maxIdleTime;
    private int maxPoolSize;
    private int serverSelectionTimeout;
    private int socketTimeout;
    private int connectTimeout;
    private String applicationName;
    private boolean retryWrites = false;
    private boolean loadBalanced = false;
    private Button useGlobalPageSizeCheck;
    private Button customPageSizeCheck;
    Text pageSizeText;
    private boolean useGlobalPageSize;
    private int pageSize;
    private Button testConnectionButton;
    private Button appDefaultProxyButton;
    private Button customProxyButton;
    private Combo proxyProtocolCombo;
    private Text proxyHostText;
    private Text proxyPortText;
    private Button directProxyButton;
    private Label proxyInfoLabel;
    private Label proxyNoteLabel;
    Color proxyNoteColor;
    private ProxySettings proxySettings;
    /**
     * Optional veto that okPressed runs after field validation. Its result is cast to Boolean, and
     * false keeps the dialog open; null means no veto.
     */
    private Supplier saveGuard = null;
    Button useGlobalProxy;
    /**
     * Mirrors the "Use global settings" check on the IntelliShell tab and is stored as the
     * connection's use-global-shell-settings flag. The proxy-named fields below likewise carry
     * IntelliShell panel state (shell kind, shell source, mongorc path, auto query, query assist),
     * not network proxy settings.
     */
    private boolean useGlobalProxyFlag;
    ShellPreferencesComposite proxyPanel;
    private ShellKind proxyAuth;
    private ShellSource proxyAuthType;
    private boolean proxyAuthEnabled;
    private String proxyUser;
    private Boolean proxyAuthSource;
    private boolean proxyUseSsl;
    Button useGlobalIntelliShellCheck;
    /**
     * Mirrors the "Use global settings" check on the MongoDB Tools tab. When true, populateFields
     * shows the global tools settings in the panel instead of intelliShellSettings.
     */
    private boolean useGlobalIntelliShell;
    IntelliShellPanel intelliShellPanel;
    private ToolsSettings intelliShellSettings;
    private ToolsOption intelliShellOptionA;
    private ToolsOption intelliShellOptionB;
    /**
     * Copied from the loaded connection, but collectFields resets it to null, so a saved
     * connection carries no last-used time from the dialog.
     */
    private Instant lastUsed;
    private ShortcutAction historySettings;
    /**
     * Per-connection collection history mode and record flags. loadState builds a new instance, so
     * changes here do not touch the loaded connection's object until buildConnection stores this
     * one.
     */
    HistoryOptions historyOptions;
    private String uriText;
    /**
     * These stay empty unless createHistoryArea ran, which happens only when history is available.
     * Every use goes through ifPresent or map, so a missing history tab is skipped without error.
     */
    private Optional<Button> historyDefaultButton = Optional.empty();
    private Optional<Button> historyEnableButton = Optional.empty();
    private Optional<Button> historyDisableButton = Optional.empty();
    /**
     * Set by setConnectionId. updateFolderState uses it to ask whether history is enabled for that
     * connection. It is separate from connectionId, which buildConnection writes as the
     * connection's id.
     */
    private UUID linkedConnectionId;
    private Composite historyArea;
    Button recordDeleteCheck;
    Button recordUpdateCheck;
    Composite historyOptionsArea;
    /**
     * Built up in collectFields from the w combo, then the wtimeout text, then the journal combo,
     * each step deriving a new WriteConcern from the previous one.
     */
    private WriteConcern writeConcern = WriteConcern.ACKNOWLEDGED;
    private Combo wCombo;
    private Combo journalCombo;
    private Text wTimeoutText;
    /**
     * Maps the fixed w combo entries to driver constants. populateWriteConcerns fills it while the
     * Advanced tab is built, so collectFields needs that tab to exist.
     */
    private Map<String, WriteConcern> writeConcernOptions;
    private ConnectionConfig currentConnection = null; // the connection the dialog was opened with

    /**
     * @param connectionManager connection manager to store and retrieve connections to/from
     * @param parent            parent shell
     */
    public ConnectionDialog(Shell parent, ConnectionManager connectionManager) {
        // A null initial URI means nothing is imported when the dialog area is built.
        this(parent, connectionManager, null);
    }

    /**
     * Constructs a connection dialog
     *
     * @param connectionManager connection manager to store and retrieve connections to/from
     * @param parent            parent shell
     * @param initialUri        an initial uri that is imported into the dialog fields
     */
    public ConnectionDialog(Shell parent, ConnectionManager connectionManager, String initialUri) {
        super(parent);
        // JFace then blocks in open() until the dialog closes, so open returns only after Save or
        // Cancel.
        setBlockOnOpen(true);
        // Application-modal, resizable window with a title and a close box.
        setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.APPLICATION_MODAL);
        this.connectionManager = connectionManager;
        this.initialUri = initialUri;
    }

    /**
     * Stores the id in linkedConnectionId only; it does not change the id that buildConnection
     * gives the connection.
     */
    public void setConnectionId(UUID connectionId) {
        this.linkedConnectionId = connectionId;
    }

    /**
     * Opens the dialog for an existing connection
     *
     * @param connection       the connection to edit/view
     * @param pkStoreListener2 source of the folder path of the connection
     * @throws IllegalArgumentException for invalid connection details
     */
    protected void openConnection(ConnectionConfig connection, PrivateKeyStoreListener pkStoreListener2) throws java.lang.IllegalArgumentException {
        Logger.debug("ConnectionDialog opens: " + connection.toLogString());
        // Must be set before the dialog area is created, because createReadOnlyLock reads it to
        // decide whether the read-only lock is administrator controlled.
        currentConnection = connection;
        loadConnection(connection, pkStoreListener2);
    }

    public String getSshProfileName() {
        return sshProfileName;
    }

    public void setSshProfileName(String profile) {
        sshProfileName = profile;
    }

    /**
     * Overwrites, in place, the password arrays returned by the authentication and SSL tabs. Both
     * tabs must already exist, so this works only after the dialog area is built.
     */
    public void clearSecrets() {
        Arrays.fill(authTab.getPassword(), ' ');
        Arrays.fill(sslTab.getKeyPassword(), ' ');
    }

    /**
     * Builds a new connection based on the dialog settings or the editing connection + changes
     *
     * @return a connection based on the dialog settings or the editing connection + changes
     */
    public ConnectionConfig buildConnection() {
        // Each call assembles a new ConnectionConfig purely from the dialog's fields, so
        // collectFields (or loadState) must have run for the result to reflect the widgets.
        ConnectionConfig connection = new ConnectionConfig();
        connection.setId(connectionId);
        connection.setOwnerId(ownerId);
        connection.setParentId(folderId);
        connection.setName(connectionName);
        connection.setConnectionMode(connectionMode);
        connection.setConnectionType(connectionType);
        // reset tags list to the current type's value, it may have
        // changed since we edited another type
        switch (connectionType) {
            case REPLICA_SET:
                connection.setReadPreferenceTags(replicaSetReadPrefTags);
                break;
            case SHARDED_CLUSTER:
                connection.setReadPreferenceTags(shardedReadPrefTags);
                break;
            case DNS_SEEDLIST:
                connection.setReadPreferenceTags(dnsReadPrefTags);
                break;
            default:
                break;
        }
        // Values for every connection type are copied, not just the selected one, so switching
        // type and back keeps what was entered for the other types.
        connection.setStandaloneServer(standaloneAddress);
        connection.setReplicaSetMembers(replicaSetMembers);
        connection.setShardedHosts(shardedHosts);
        connection.setDnsSeedlist(dnsSeedlist);
        connection.setReplicaSetName(replicaSetName);
        connection.setDnsReplicaSetName(dnsReplicaSetName);
        connection.setSrvServiceName(srvServiceName);
        connection.setReadPreference(readPreference);
        connection.setShardedReadPreference(shardedReadPreference);
        connection.setDnsReadPreference(dnsReadPreference);
        connection.setReadOnlyLock(readOnlyLock);
        connection.setRetryWrites(retryWrites);
        connection.setLoadBalanced(loadBalanced);
        // Authentication settings come straight from the authentication tab, not from authConfig,
        // which only seeds that tab.
        authTab.applyTo(connection);
        connection.setSshConfig(sshConfig);
        // SSL settings are read from the SSL tab's current state, unlike most other settings,
        // which come from fields filled by collectFields.
        connection.setSslEnabled(sslTab.isSslEnabled());
        connection.setTlsProtocol(sslTab.getSslProtocol());
        connection.setRootCaPath(sslTab.getCertificatePath());
        connection.setUseSystemTrustStore(sslTab.isUseSystemTrustStore());
        connection.setClientKeyPath(sslTab.getClientKeyPath());
        connection.setClientCertPath(sslTab.getClientCertificatePath());

        // True as soon as any one secret is present: an auth password, an SSH password or
        // passphrase secret, or an SSL key password. For example, an empty auth password with a
        // set SSH passphrase still gives true, and both passwords below are stored with that flag.
        // sshConfig must be non-null here.
        var usingSecrets = authTab.getPassword().length > 0 || sshConfig.getPasswordSecret().isSet() || sshConfig.getPassphraseSecret().isSet() || sslTab.getKeyPassword().length > 0;
        connection.setPassword(authTab.getPassword(), usingSecrets, false);
        connection.setKeyPassword(sslTab.getKeyPassword(), usingSecrets, false);
        connection.setUsingSecrets(usingSecrets);

        connection.setLastUsed(lastUsed);
        connection.setProxySettings(proxySettings);
        connection.setUseGlobalShellSettings(useGlobalProxyFlag);
        connection.setShellSource(proxyAuthType);
        connection.setShellSettings(proxyAuth);
        connection.setShellAuthEnabled(proxyAuthEnabled);
        connection.setShellUser(proxyUser);
        connection.setShellAuthSource(proxyAuthSource);
        connection.setShellUseSsl(proxyUseSsl);
        connection.setUseGlobalToolsSettings(useGlobalIntelliShell);
        connection.setToolsSettings(intelliShellSettings);
        connection.setPrimaryToolOption(intelliShellOptionA);
        connection.setSecondaryToolOption(intelliShellOptionB);
        connection.setMaxIdleTime(maxIdleTime);
        connection.setMaxPoolSize(maxPoolSize);
        connection.setServerSelectionTimeout(serverSelectionTimeout);
        connection.setSocketTimeout(socketTimeout);
        connection.setConnectTimeout(connectTimeout);
        connection.setApplicationName(applicationName);
        connection.setWriteConcern(writeConcern);
        connection.setUseGlobalPageSize(useGlobalPageSize);
        connection.setPageSize(pageSize);
        connection.setLastUsed(lastUsed);
        connection.setShortcutAction(historySettings);

        // The color goes into the connection's existing color settings object rather than through
        // a setter on the connection.
        connection.getColorSettings().setColor(this.connectionColor);
        connection.setHistoryOptions(this.historyOptions);

        // uriText is whatever the loaded connection carried; importUri also copies it onto a newly
        // parsed connection.
        connection.setUri(this.uriText);

        Logger.debug("ConnectionDialog returns: " + connection.toLogString());
        return connection;
    }

    /**
     * Opens the dialog with predefined default settings
     *
     * @param defaultSettings the default settings values for the dialog fields
     * @throws IllegalArgumentException invalid connection details when opening the connection
     */
    protected void openWithDefaults(ConnectionConfig defaultSettings) throws java.lang.IllegalArgumentException {
        // Defaults take the same path as an existing connection, so currentConnection also points
        // at defaultSettings afterwards.
        openConnection(defaultSettings, PrivateKeyStoreListener.empty());
    }

    /**
     * Returns the live list, including folders that assignFolder created during URI import.
     */
    public List<ConnectionConfig> getNewConnections() {
        return newConnections;
    }

    /**
     * Clears and refills in place instead of replacing the list, because getFolders hands out this
     * very object.
     */
    public void setFolderItems(List<IMongoConfig> configs) {
        this.folderItems.clear();
        this.folderItems.addAll(configs);
    }

    /**
     * Pushes the loaded fields into the widgets. Every widget used here must exist, and
     * standaloneAddress, proxySettings, writeConcern and historyOptions must be non-null.
     */
    private void populateFields() {
        connectionNameText.setText(connectionName);

        // onTypeChanged is then called directly so both stacks follow the loaded type. It does
        // nothing when the type equals the selection it last recorded.
        connectionTypeSelector.setSelected(connectionType);
        onTypeChanged(connectionTypeSelector.getSelected());
        // A null host becomes empty text; the port is shown as its number, even when it is zero.
        standaloneHostText.setText(StringUtils.trimToEmpty(standaloneAddress.getHost()));
        standalonePortText.setText(Integer.toString(standaloneAddress.getPort()));
        // Rebinding the same sorted lists and forcing a refresh redraws the viewers with the
        // loaded members and hosts.
        replicaSetMembersViewer.setInput(replicaSetMembers);
        replicaSetMembersViewer.refresh(true);
        shardedHostsViewer.setInput(shardedHosts);
        shardedHostsViewer.refresh(true);
        // Left untouched when empty, so the hint text box keeps showing its hint instead of an
        // empty value.
        if (!Strings.isNullOrEmpty(dnsSeedlist))
            dnsServerText.setText(dnsSeedlist);

        replicaSetNameText.setText(replicaSetName);
        dnsReplicaSetNameText.setText(dnsReplicaSetName);
        srvServiceNameText.setText(srvServiceName);

        // Each combo is set and then fired so that its selection consumers run. This shows or
        // hides the tag section for that type; the section is hidden for PRIMARY.
        readPrefCombo.setSelected(readPreference);
        readPrefCombo.fireSelectionChanged();
        shardedReadPrefCombo.setSelected(shardedReadPreference);
        shardedReadPrefCombo.fireSelectionChanged();
        dnsReadPrefCombo.setSelected(dnsReadPreference);
        dnsReadPrefCombo.fireSelectionChanged();
        if (readOnlyLockCheck != null)
            readOnlyLockCheck.setSelection(readOnlyLock);
        retryWritesCheck.setSelection(retryWrites);
        loadBalancedCheck.setSelection(loadBalanced);

        // authConfig, proxyConfig and sshConfig were built from the connection in loadState, and
        // each tab loads its settings from them here.
        authTab.load(authConfig);
        sslTab.load(proxyConfig);
        sshSettings.load(sshConfig);

        // Only the profile-based SSH panel has a profile list to refresh.
        if (sshSettings instanceof ProfileSshPanel)
            ((ProfileSshPanel) sshSettings).refreshProfiles();

        // The protocol is shown by its label. Any other protocol clears the combo selection, and
        // collectFields rejects that state if a custom proxy is chosen.
        switch (proxySettings.getProtocol()) {
            case HTTP:
                proxyProtocolCombo.select(proxyProtocolCombo.indexOf("HTTP"));
                break;
            case SOCKS:
                proxyProtocolCombo.select(proxyProtocolCombo.indexOf("SOCKS"));
                break;
            default:
                proxyProtocolCombo.clearSelection();
        }
        proxyHostText.setText(proxySettings.getHost());
        // A port of zero or less is shown as an empty field instead of "0".
        proxyPortText.setText(proxySettings.getPort() > 0 ? Integer.toString(proxySettings.getPort()) : "");
        // The radio state follows the concrete proxy class: DirectProxy selects Direct,
        // CustomProxy selects Custom, and anything else selects the application default. Exactly
        // one radio is left selected.
        if (proxySettings instanceof DirectProxy) {
            directProxyButton.setSelection(true);
            customProxyButton.setSelection(false);
            appDefaultProxyButton.setSelection(false);
        } else if (proxySettings instanceof CustomProxy) {
            customProxyButton.setSelection(true);
            appDefaultProxyButton.setSelection(false);
            directProxyButton.setSelection(false);
        } else {
            appDefaultProxyButton.setSelection(true);
            customProxyButton.setSelection(false);
            directProxyButton.setSelection(false);
        }
        // Must follow the radio updates, because it enables the protocol, host and port inputs
        // only when the custom radio is selected.
        updateProxyControls();

        // The panel is disabled while global settings are used, but it is still loaded with the
        // connection's own values, so unchecking the box shows them.
        useGlobalProxy.setSelection(useGlobalProxyFlag);
        proxyPanel.setEnabled(!useGlobalProxyFlag);
        proxyPanel.selectShell(proxyAuthType);
        proxyPanel.setMongorcEnabled(proxyAuthEnabled);
        proxyPanel.setMongorcPath(Strings.nullToEmpty(proxyUser));
        proxyPanel.setAutoQuery(proxyAuthSource);
        proxyPanel.setQueryAssistEnabled(proxyUseSsl);

        useGlobalIntelliShellCheck.setSelection(useGlobalIntelliShell);
        intelliShellPanel.setEnabled(!useGlobalIntelliShell);
        // With global tools settings, the panel shows the global values. The connection's own
        // settings stay in intelliShellSettings until collectFields reads the panel back.
        if (useGlobalIntelliShell)
            intelliShellPanel.setToolsSettings(GlobalPreferences.getInstance().getToolsSettings());
        else
            intelliShellPanel.setToolsSettings(intelliShellSettings);
        intelliShellPanel.setPrimaryToolOption(intelliShellOptionA);
        intelliShellPanel.setSecondaryToolOption(intelliShellOptionB);

        // Numbers are written as plain integers; collectFields parses them back after stripping
        // whitespace.
        maxIdleTimeText.setText(Integer.toString(maxIdleTime));
        maxPoolSizeText.setText(Integer.toString(maxPoolSize));
        serverSelectionTimeoutText.setText(Integer.toString(serverSelectionTimeout));
        socketTimeoutText.setText(Integer.toString(socketTimeout));
        connectTimeoutText.setText(Integer.toString(connectTimeout));
        applicationNameText.setText(applicationName);

        // w is shown as the text of its object, so W1 gives "1" and MAJORITY gives "majority",
        // matching the combo keys. ACKNOWLEDGED has no w object, so the combo keeps its "default"
        // selection.
        if (writeConcern.getWObject() != null)
            wCombo.setText(writeConcern.getWObject().toString());
        if (writeConcern.getWTimeout(TimeUnit.MILLISECONDS) != null)
            wTimeoutText.setText(Integer.toString(writeConcern.getWTimeout(TimeUnit.MILLISECONDS).intValue()));
        // A journal value of true or false is selected by matching its text. With no journal
        // setting, the combo stays on its "select" entry.
        if (writeConcern.getJournal() != null)
            journalCombo.select(journalCombo.indexOf(writeConcern.getJournal().toString()));

        // Sets one of the two page-size radios; the text field is editable only for a custom size.
        if (useGlobalPageSize)
            useGlobalPageSizeCheck.setSelection(true);
        else
            customPageSizeCheck.setSelection(true);
        pageSizeText.setEnabled(!useGlobalPageSize);
        // A stored page size of -1 is displayed as the current global page size. For example, with
        // pageSize -1 and a global size of 50, the field shows "50".
        pageSizeText.setText(Integer.toString(pageSize != -1 ? pageSize : GlobalPreferences.getInstance().getPageSize()));

        // The three history modes are checked in order and at most one radio is selected; buttons
        // that were not created are skipped.
        if (historyOptions.isGlobalDefault())
            historyDefaultButton.ifPresent(b -> b.setSelection(true));
        else if (historyOptions.isAlwaysEnabled())
            historyEnableButton.ifPresent(b -> b.setSelection(true));
        else if (historyOptions.isNeverEnabled())
            historyDisableButton.ifPresent(b -> b.setSelection(true));
    }

    /**
     * Can be called before the widgets exist, as loadState does. The toolbar background is updated
     * only when the toolbar exists and is not disposed.
     */
    public void setConnectionColor(Color color) {
        connectionColor = color;
        if (!SwtUtils.isNullOrDisposed(colorToolBar))
            colorToolBar.setBackground(color);
    }

    /**
     * Folder resolution runs first because it writes the parent id onto the connection, and
     * loadState then reads that id into folderId.
     */
    private void loadConnection(ConnectionConfig connection, PrivateKeyStoreListener pkStoreListener2) {
        // now load/create the connection
        assignFolder(pkStoreListener2.getPath(), connection);
        loadState(connection);
    }

    /**
     * searches an existing configuration with the given name in the given parent configuration. If it can not be found, a new configuration is created.
     *
     * @param folders    path to configuration to look for, may contain multiple levels
     * @param connection the connection that is set with folder information
     */
    private void assignFolder(List<String> folders, ConnectionConfig connection) {
        // A null or empty path leaves the connection's parent id and the folder combo as they
        // were.
        if (folders == null || folders.isEmpty()) {
            return;
        }
        // Works on a copy with the root folder name prepended, so the path a, b is searched as
        // "Local resources", then a, then b.
        List<String> hierarchy = new ArrayList<>(folders);
        hierarchy.add(0, "Local resources");
        boolean found = false;
        int foundIndex = 0;
        UUID parentId = null;
        // Each level must match an item with exactly that name whose parent id equals the id found
        // for the previous level. The root level starts with a null parent.
        for (final String folder : hierarchy) {
            found = false;
            for (int i = 0; i < folderItems.size(); i++) {
                IMongoConfig config = folderItems.get(i);
                UUID id = config.getParentConfigId();
                UUID idTest = config.getConfigId();
                if (config.getName().equals(folder) && Objects.equals(parentId, id)) {
                    found = true;
                    parentId = idTest;
                    foundIndex = i;
                    // Every matched level overwrites the connection's parent id, so it ends up as
                    // the deepest level resolved.
                    connection.setParentId(parentId); // set the folder
                    break;
                }
            }
            // A missing level is created as a new folder config under the previous level, and its
            // id becomes the parent for the next level.
            if (!found) { // create new folder
                ConnectionConfig newFolder = new ConnectionConfig();
                newFolder.setFolder(true);
                newFolder.setName(folder);
                // A missing root level has no parent, so it gets a freshly generated id as its
                // parent id instead of null.
                newFolder.setParentId(parentId == null ? IdGenerator.newId() : parentId);
                newConnections.add(newFolder);
                parentId = newFolder.getId();
                connection.setParentId(newFolder.getId());
            }
        }
        // found now reflects only the last level. When that level was created, the joined path
        // (e.g. "Local resources / a / b") is appended to the combo and selected. The combo's
        // selection listeners are fired by hand, because select does not notify them.
        if (!found) {
            if (folderCombo != null) {
                folderCombo.add(String.join(" / ", hierarchy));
                folderCombo.select(folderCombo.getItems().length - 1);
                // Only the last created folder is added to folderItems here, which keeps it in
                // step with the combo entry just appended.
                folderItems.add(newConnections.get(newConnections.size() - 1).toConfig());
                folderCombo.notifyListeners(SWT.Selection, null);
            } else {
                // Without a combo, which is the case before the dialog area exists, every folder
                // created so far is added so that later lookups can find them.
                folderItems.addAll(newConnections.stream().map(ConnectionConfig::toConfig).toList()); // if new folders were created recently, we need to add them to the list
            }
        } else {
            if (folderCombo != null) {
                // When the combo holds more entries than folderItems, the item index is shifted by
                // one before it is used as the combo index.
                if (folderCombo.getItemCount() > folderItems.size())
                    foundIndex++;
                // select does not notify listeners, so the selection event is fired by hand to
                // update the save button and the history state.
                folderCombo.select(foundIndex);
                folderCombo.notifyListeners(SWT.Selection, null);
            }
        }
    }

    /**
     * Copies every setting from the connection into the dialog's fields without touching widgets;
     * populateFields shows them later.
     */
    private void loadState(ConnectionConfig connection) {
        this.folderId = connection.getParentId();
        this.connectionName = connection.getName();
        this.connectionId = connection.getId();
        this.ownerId = connection.getOwnerId();
        // connectionType must be set before loadTagLists runs, because that method picks the tag
        // list to fill from this field.
        this.connectionType = connection.getConnectionType();
        this.connectionMode = connection.getConnectionMode();

        this.standaloneAddress = connection.getStandaloneServer();

        // Members and hosts are rebuilt as new Server objects in new lists and then sorted, so
        // dialog edits do not change the connection's own lists.
        this.replicaSetMembers = connection.getMembers().stream().map(Server::new).collect(Collectors.toList());
        Collections.sort(replicaSetMembers);
        this.shardedHosts = connection.getShardedHosts().stream().map(Server::new).collect(Collectors.toList());
        Collections.sort(shardedHosts);
        this.dnsSeedlist = connection.getDnsSeedlist();
        this.replicaSetName = connection.getReplicaSetName();
        this.dnsReplicaSetName = connection.getDnsReplicaSetName();
        this.srvServiceName = connection.getSrvServiceName();
        this.readPreference = connection.getReadPreference();
        this.shardedReadPreference = connection.getShardedReadPreference();
        this.dnsReadPreference = connection.getDnsReadPreference();
        this.readOnlyLock = connection.isReadOnlyLock();
        // Only the tag list of the loaded type is refilled; the lists of the other types keep what
        // they held.
        loadTagLists(connection);
        this.authConfig = new AuthConfig(connection);
        this.sshConfig = new SshConfig(connection.getSshSettings());
        this.proxyConfig = new SslConfig(connection);
        this.proxySettings = connection.getProxySettings();
        this.useGlobalProxyFlag = connection.isUseGlobalShellSettings();
        this.proxyAuth = connection.getShellSettings();
        this.proxyAuthType = connection.getShellSource();
        this.proxyUser = connection.getShellUser();
        // Shell auth counts as enabled only when the flag is set and the shell user is non-empty;
        // an empty user turns it off.
        this.proxyAuthEnabled = connection.isShellAuthEnabled() && !Strings.isNullOrEmpty(proxyUser);
        this.proxyAuthSource = connection.getShellAuthSource();
        this.proxyUseSsl = connection.isShellUseSsl();
        this.useGlobalIntelliShell = connection.isUseGlobalToolsSettings();
        this.intelliShellSettings = connection.getToolsSettings();
        this.intelliShellOptionA = connection.getPrimaryToolOption();
        this.intelliShellOptionB = connection.getSecondaryToolOption();
        this.maxIdleTime = connection.getMaxIdleTime();
        this.maxPoolSize = connection.getMaxPoolSize();
        this.serverSelectionTimeout = connection.getServerSelectionTimeout();
        this.socketTimeout = connection.getSocketTimeout();
        this.connectTimeout = connection.getConnectTimeout();
        this.applicationName = connection.getApplicationName();
        this.retryWrites = connection.isRetryWrites();
        this.loadBalanced = connection.isLoadBalanced();
        this.writeConcern = connection.getWriteConcern();
        this.useGlobalPageSize = connection.isUseGlobalPageSize();
        this.pageSize = connection.getPageSize();
        this.lastUsed = connection.getLastUsed();
        this.uriText = connection.getUri();
        this.historySettings = connection.getShortcutAction();
        // Goes through setConnectionColor, so the toolbar is recolored too if it already exists.
        this.setConnectionColor(connection.getColorSettings().getColor());
        var historyOptions = connection.getHistoryOptions();
        // A new HistoryOptions is built from the loaded mode and record flags, so later edits
        // affect only the dialog's instance until buildConnection stores it.
        this.historyOptions = new HistoryOptions(historyOptions.mode, historyOptions.isRecordDeletion(), historyOptions.isRecordUpdate());
    }

    private void loadTagLists(ConnectionConfig connection) {
        // Chooses by the connectionType field, not by the argument. Standalone and any other type
        // copy no tags.
        switch (connectionType) {
            case REPLICA_SET -> {
                replicaSetTags.clear();
                replicaSetTags.addAll(connection.getReadPreferenceTags());
            }
            case SHARDED_CLUSTER -> {
                shardedClusterTags.clear();
                shardedClusterTags.addAll(connection.getReadPreferenceTags());
            }
            case DNS_SEEDLIST -> {
                dnsSeedlistTags.clear();
                dnsSeedlistTags.addAll(connection.getReadPreferenceTags());
            }
            default -> {
            }
        }
    }

    /**
     * Reads and validates every widget into the fields, throwing an Exception whose message
     * okPressed shows. Fields assigned before a failing check keep their new values, so a failed
     * call leaves the state partly updated.
     */
    protected void collectFields() throws Exception {
        this.connectionName = connectionNameText.getText().strip();
        this.connectionType = connectionTypeSelector.getSelected();
        // SRV mode goes with a DNS seedlist; every other type uses STANDARD.
        switch (connectionType) {
            case DNS_SEEDLIST:
                connectionMode = ConnectionMode.SRV;
                break;
            default:
                connectionMode = ConnectionMode.STANDARD;
                break;
        }
        // single server
        if (ConnectionType.STANDALONE.equals(connectionType)) {
            // Only the selected type's server input is validated. For example, a DNS seedlist
            // connection passes even if the standalone port field holds text.
            HostName host = Server.parseHost(standaloneHostText.getText());
            Integer port = Server.parsePort(standalonePortText.getText());
            // A null host from Server.parseHost is reported as an invalid server. A null port from
            // parsePort produces the port-range message, which quotes the raw text.
            if (host == null) {
                throw new Exception("Invalid server definition");
            } else if (port == null) {
                throw new Exception(String.format(
                        "Invalid port number: '%s'. Please enter a number in valid port range [0-65535]", standalonePortText.getText()));
            }
            // The host kept is the host part of the parsed HostName, not the raw text.
            standaloneAddress = new Server(host.getHost(), port);
            // DNS
        } else if (ConnectionType.DNS_SEEDLIST.equals(connectionType)) {
            // The hint box value is optional; a missing or whitespace-only value strips to empty
            // and is rejected.
            dnsSeedlist = ((String) dnsServerText.getValue().orElse("")).strip();
            if (dnsSeedlist.isEmpty()) {
                throw new Exception("Invalid DNS Seedlist server definition");
            }
            // MULTIPLE REPLICA SET MEMBERS
        } else if (ConnectionType.REPLICA_SET.equals(connectionType)) {
            // The member and host buttons edit these lists directly, so only emptiness is checked
            // here.
            if (replicaSetMembers.isEmpty()) {
                throw new Exception("No replica set members defined");
            }
        } else if (ConnectionType.SHARDED_CLUSTER.equals(connectionType)) {
            if (shardedHosts.isEmpty()) {
                throw new Exception("No sharded clusters defined");
            }
        }
        // The folder comes from the combo's current selection, which includes a folder that
        // assignFolder selected during URI import.
        folderId = assignedResourceId(folderCombo);
        replicaSetName = replicaSetNameText.getText().strip();
        dnsReplicaSetName = dnsReplicaSetNameText.getText().strip();
        srvServiceName = srvServiceNameText.getText().strip();
        readPreference = readPrefCombo.getSelected();
        // The type-specific tag fields now point at the working lists themselves, so later edits
        // in the tag viewers reach buildConnection without another collect.
        replicaSetReadPrefTags = replicaSetTags;
        shardedReadPreference = shardedReadPrefCombo.getSelected();
        shardedReadPrefTags = shardedClusterTags;
        dnsReadPreference = dnsReadPrefCombo.getSelected();
        dnsReadPrefTags = dnsSeedlistTags;

        // The lock check exists only with the READ_ONLY_LOCK feature; otherwise the loaded value
        // is kept.
        if (readOnlyLockCheck != null) {
            readOnlyLock = readOnlyLockCheck.getSelection();
        }

        retryWrites = retryWritesCheck.getSelection();
        loadBalanced = loadBalancedCheck.getSelection();

        // Cleared on every collect, so the built connection carries no last-used time.
        lastUsed = null;
        // Each tab copies its own widget values into its settings before buildConnection reads
        // them.
        authTab.commitFields();
        sslTab.commitFields();
        sshSettings.commitFields();
        // The selected radio decides the proxy class. A custom proxy needs a protocol and a port
        // from 1 to 65535: "0", "65536" and "abc" all fail with "Invalid port number". The host is
        // only stripped, not checked.
        if (appDefaultProxyButton.getSelection()) {
            proxySettings = new DefaultProxy();
        } else if (customProxyButton.getSelection()) {
            ProxyProtocol protocol;
            switch (proxyProtocolCombo.getText()) {
                case "HTTP":
                    protocol = ProxyProtocol.HTTP;
                    break;
                case "SOCKS":
                    protocol = ProxyProtocol.SOCKS;
                    break;
                default:
                    throw new Exception("No protocol selected");
            }
            final String proxyHost = proxyHostText.getText().strip();
            int port;
            try {
                port = Integer.valueOf(proxyPortText.getText().strip());
                if (port <= 0 || port > 65535)
                    throw new NumberFormatException();
            } catch (NumberFormatException nfe) {
                throw new Exception("Invalid port number");
            }
            proxySettings = new CustomProxy(protocol, proxyHost, port);
        } else if (directProxyButton.getSelection())
            proxySettings = new DirectProxy();
        // These IntelliShell and tools values are copied from the panels without validation.
        useGlobalProxyFlag = useGlobalProxy.getSelection();
        proxyAuth = proxyPanel.getSelectedKind();
        proxyAuthType = proxyPanel.getShellSource();
        proxyAuthEnabled = proxyPanel.hasMongorcPath();
        proxyUser = proxyPanel.getMongorcPath();
        proxyAuthSource = proxyPanel.getAutoQuery();
        proxyUseSsl = proxyPanel.getQueryAssistEnabled();
        useGlobalIntelliShell = useGlobalIntelliShellCheck.getSelection();
        intelliShellSettings = intelliShellPanel.getToolsSettings();
        intelliShellOptionA = intelliShellPanel.getPrimaryToolOption();
        intelliShellOptionB = intelliShellPanel.getSecondaryToolOption();
        // A negative idle time or pool size is rejected, and the cause is kept on the thrown
        // Exception.
        try {
            maxIdleTime = Integer.parseInt(maxIdleTimeText.getText().strip());
            if (maxIdleTime < 0)
                throw new NumberFormatException("Cannot be negative");
        } catch (NumberFormatException nfe) {
            throw new Exception("Invalid Max connection idle time", nfe);
        }
        try {
            maxPoolSize = Integer.parseInt(maxPoolSizeText.getText().strip());
            if (maxPoolSize < 0)
                throw new NumberFormatException("Cannot be negative");
        } catch (NumberFormatException nfe) {
            throw new Exception("Invalid Max connection pool size", nfe);
        }
        // Unlike the other timeouts, a negative server selection timeout is accepted.
        try {
            serverSelectionTimeout = Integer.parseInt(serverSelectionTimeoutText.getText().strip());
        } catch (NumberFormatException nfe) {
            throw new Exception("Invalid server selection timeout", nfe);
        }
        try {
            socketTimeout = Integer.parseInt(socketTimeoutText.getText().strip());
            if (socketTimeout < 0)
                throw new NumberFormatException("Cannot be negative");
        } catch (NumberFormatException nfe) {
            throw new Exception("Invalid socket timeout", nfe);
        }
        try {
            connectTimeout = Integer.parseInt(connectTimeoutText.getText().strip());
            if (connectTimeout < 0)
                throw new NumberFormatException("Cannot be negative");
        } catch (NumberFormatException nfe) {
            throw new Exception("Invalid connect timeout", nfe);
        }
        // Taken as typed, without stripping.
        applicationName = applicationNameText.getText();

        //Write Concern options
        if (writeConcernOptions.containsKey(wCombo.getText())) {
            writeConcern = writeConcernOptions.get(wCombo.getText());
        } else {
            String code = wCombo.getText();
            try {
                int numericalCode = Integer.parseInt(code);
                writeConcern = new WriteConcern(numericalCode);
            } catch (NumberFormatException nfe) {
                writeConcern = new WriteConcern(code);
            }
        }
        // An empty wtimeout leaves the write concern as it is. Otherwise a non-negative number of
        // milliseconds is added, so "500" gives a 500 ms wtimeout.
        try {
            if (!Strings.isNullOrEmpty(wTimeoutText.getText())) {
                int wTimeoutMilliSeconds = Integer.parseInt(wTimeoutText.getText().strip());
                if (wTimeoutMilliSeconds < 0)
                    throw new NumberFormatException("Cannot be negative");
                writeConcern = writeConcern.withWTimeout(wTimeoutMilliSeconds, TimeUnit.MILLISECONDS);
            }
        } catch (NumberFormatException e) {
            throw new Exception("Invalid wTimeoutMS. wTimeoutMS must be an Integer.", e);
        }
        // Entry 0 is the "select" placeholder and leaves journaling unset; "true" or "false" sets
        // it.
        if (journalCombo.getSelectionIndex() != 0) {
            boolean journalSetting = Boolean.valueOf(journalCombo.getText());
            writeConcern = writeConcern.withJournal(journalSetting);
        }

        // The page size is parsed only for a custom size and must be above zero. With the global
        // setting, the previous pageSize stays.
        useGlobalPageSize = useGlobalPageSizeCheck.getSelection();
        if (!useGlobalPageSize) {
            try {
                pageSize = Integer.parseInt(pageSizeText.getText());
                if (pageSize <= 0)
                    throw new NumberFormatException("Cannot be negative or zero");
            } catch (NumberFormatException nfe) {
                throw new Exception("Invalid initial page size", nfe);
            }
        }

        // History radios that were not created read as false. Telemetry is logged when enable()
        // returns false.
        if (historyDefaultButton.map(Button::getSelection).orElse(false))
            historyOptions.useGlobalDefault();
        else if (historyEnableButton.map(Button::getSelection).orElse(false)) {
            if (!historyOptions.enable())
                Telemetry.INSTANCE.logCollectionHistoryEnabledForSpecificConnection();
        } else if (historyDisableButton.map(Button::getSelection).orElse(false)) {
            historyOptions.disable();
        }
    }

    /**
     * Recomputes the history tab after the folder changes. History is allowed only for a folder
     * whose workspace exists and is not shared.
     */
    private void updateFolderState() {
        var selectedFolder = assignedResource(folderCombo);
        var historyAllowed = selectedFolder.getWorkspace() != null && !selectedFolder.getWorkspace().isShared();
        // With a linked connection id, the dialog builds a connection from its current fields and
        // asks whether history is enabled for it; otherwise only general availability counts. A
        // folder that does not allow history always gives false.
        var hasGlobalDefault = historyAllowed && (linkedConnectionId != null ?
                HistoryUtils.isEnabledFor(buildConnection(), linkedConnectionId) :
                HistoryUtils.isAvailable());
        if (!SwtUtils.isNullOrDisposed(historyArea)) {
            if (historyOptions != null) {
                // A folder without history forces "never", unchecks the other radios and clears
                // both record checks, and the HistoryOptions object is switched to disabled.
                if (!historyAllowed) {
                    historyOptions.disable();
                    historyDisableButton.ifPresent(b -> b.setSelection(true));
                    historyDefaultButton.ifPresent(b -> b.setSelection(false));
                    historyEnableButton.ifPresent(b -> b.setSelection(false));
                    if (!SwtUtils.anyNullOrDisposed(new Widget[]{recordUpdateCheck, recordDeleteCheck})) {
                        recordUpdateCheck.setSelection(false);
                        recordDeleteCheck.setSelection(false);
                    }
                } else {
                    // On a folder that allows history, the options are rebuilt from their initial
                    // values, dropping any change made under the previous folder. The radios and
                    // checks are then set to match.
                    historyOptions = new HistoryOptions(historyOptions.initialMode, historyOptions.isInitialRecordDeletion(), historyOptions.isInitialRecordUpdate());
                    historyDisableButton.ifPresent(b -> b.setSelection(historyOptions.isNeverEnabled()));
                    historyDefaultButton.ifPresent(b -> b.setSelection(historyOptions.isGlobalDefault()));
                    historyEnableButton.ifPresent(b -> b.setSelection(historyOptions.isAlwaysEnabled()));
                    if (!SwtUtils.anyNullOrDisposed(new Widget[]{recordUpdateCheck, recordDeleteCheck})) {
                        recordUpdateCheck.setSelection(historyOptions.isRecordUpdate());
                        recordDeleteCheck.setSelection(historyOptions.isRecordDeletion());
                    }
                }
            }
            // The whole history tab is enabled only when a global default exists, and the record
            // checks only while "always enable" is chosen.
            SwtUtils.setEnabledRecursively(historyArea, hasGlobalDefault);
            if (!SwtUtils.isNullOrDisposed(historyOptionsArea)) {
                SwtUtils.setEnabledRecursively(historyOptionsArea, historyOptions.isAlwaysEnabled());
            }
        }
    }

    /**
     * Valid means a writable folder is selected, the name is not blank, and the history options
     * allow saving. The folder result is also recorded in folderInvalid for the folder combo
     * group.
     */
    public boolean isValid() {
        var selectedFolder = assignedResource(folderCombo);
        folderInvalid.set(selectedFolder == null || !selectedFolder.isWritable());
        return !folderInvalid.get() && !StringUtils.isBlank(connectionNameText.getText()) && canUseSaveOptions();
    }

    /**
     * Called from the name and folder listeners; does nothing before the Save button exists or
     * after it is disposed.
     */
    final void updateOkButton() {
        if (!SwtUtils.isNullOrDisposed(saveButton)) {
            saveButton.setEnabled(isValid());
        }
    }

    @Override
    public void create() {
        // first we let the dialog grow a little
        super.create();
        // After the base class sizes the shell, its height grows by 15 pixels scaled by the zoom
        // factor and rounded, e.g. 30 pixels at a zoom of 2.0.
        Point size = getShell().getSize();
        getShell().setSize(size.x, (size.y + (int) Math.round(15.0 * SwtUtils.getZoomFactor())));

        // then we select the first tab
        tabFolder.setSelection(0);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // The keyboard shortcuts are attached to the main container before its children are
        // created.
        Composite container = createMainArea(parent);
        createTabShortcuts(container);

        Label connectionNameLabel = new Label(container, SWT.NONE);
        connectionNameLabel.setText("Connection name:");
        connectionNameLabel.setLayoutData(GridDataBuilder.fillDefaults().span(1, 1).create());
        connectionNameText = (Text) WidgetFactory.TEXT.create(container);
        // Without the coloring feature, the name field spans two columns to fill the space the
        // color toolbar would use.
        connectionNameText.setLayoutData(GridDataBuilder.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false)
                .span(AppRuntime.canUseFeature(Feature.CONNECTION_COLORING) ? 1 : 2, 1).create());
        connectionNameText.setFocus();
        connectionNameText.addModifyListener(e -> updateOkButton());
        AutomationIds.setId(connectionNameText, "CM_CONNECTION_NAME_TEXT_INPUT");

        if (AppRuntime.canUseFeature(Feature.CONNECTION_COLORING)) {
            createColorToolBar(container);
        }
        Label folderLabel = new Label(container, SWT.NONE);
        folderLabel.setText("Connection folder:");
        folderLabel.setLayoutData(GridDataBuilder.fillDefaults().span(1, 1).create());
        // Gets folderInvalid so it can reflect isValid's folder check, and uses the same
        // column-span rule as the name field.
        folderCombo = new FolderComboGroup(container, folderInvalid, AppRuntime.canUseFeature(Feature.CONNECTION_COLORING) ? 1 : 2).getCombo();
        // Both listeners run on each folder selection, including the selections that assignFolder
        // fires by hand.
        folderCombo.addListener(SWT.Selection, e -> updateOkButton());
        folderCombo.addListener(SWT.Selection, e -> updateFolderState());
        AutomationIds.setId(folderCombo, "CM_CONNECTION_FOLDER_COMBO_GROUP");

        createTabs(container);

        // delayed import of URI
        if (!Strings.isNullOrEmpty(initialUri)) {
            // The import is posted to run later on the UI thread, after the dialog area is built,
            // and is skipped if the container has been disposed by then.
            container.getDisplay().asyncExec(() -> {
                if (container.isDisposed()) {
                    return;
                }

                // With the second argument true, a failed import shows its own message box;
                // success shows a confirmation.
                if (importUri(initialUri, true)) {
                    MessageDialogs.showInfoMessage(getShell(), "New Connection", "Your connection has been successfully auto-configured.");
                }
            });
        }

        return container;
    }


    @Override
    protected void refreshView() {
        // Rebinds the viewers and fills every widget, then selects the folder found by folderId
        // and shows the proxy note and info icon only for a custom proxy.
        replicaSetMembersViewer.setInput(replicaSetMembers);
        shardedHostsViewer.setInput(shardedHosts);
        populateFields();

        // The folder is looked up by id in the connection manager and then selected in the combo.
        var dataFolder = connectionManager.findFolder(folderId);
        selectAssignedResource(folderCombo, dataFolder);

        var useCustomProxy = customProxyButton.getSelection();

        // The note label is only filled in when it exists.
        if (proxyNoteLabel != null) {
            proxyNoteLabel.setText("Please note that HTTP proxy configuration will not enable " + AppRuntime.getDisplayName()
                    + "'"
                    + "s "
                    + "IntelliShell to connect through the given proxy, "
                    + "since the underlying MongoDB Shell does not support HTTP proxy connections.");
            proxyNoteLabel.setVisible(useCustomProxy);
        }
        proxyInfoLabel.setVisible(useCustomProxy);
    }

    private void createTabs(Composite parent) {
        // Tabs are added in a fixed order with Server first, and create selects index 0.
        tabFolder = new PipelineBar(parent, true);
        tabFolder.setLayoutData(GridDataBuilder.swtDefaults().align(GridData.FILL, GridData.FILL).grab(true, true).span(3, 1).create());
        serverTabArea = SwtUtils.createTab(tabFolder, (Function<Composite, Composite>) this::createServerTab);
        tabFolder.addTab(ConnectionTab.SERVER.getName(), serverTabArea);
        authenticationTabArea = SwtUtils.createTab(tabFolder, (Function<Composite, Composite>) theParent -> {
            // The panels get suppliers rather than values because sslTab and sshSettings are
            // assigned only when their own tabs are created later; each supplier reads the field
            // when it is called.
            authTab = new AuthenticationPanel(theParent, tabFolder, () -> sslTab, () -> authConfig);
            return authTab;
        });
        tabFolder.addTab(ConnectionTab.AUTHENTICATION.getName(), authenticationTabArea);
        sslTabArea = SwtUtils.createTab(tabFolder, (Function<Composite, Composite>) theParent -> {
            // The SSL panel likewise reads the current SSH settings and the authentication mode
            // through suppliers.
            sslTab = new SslSettingsPanel(theParent, () -> sshSettings.getCurrentSettings(), () -> authTab.getAuthenticationMode());
            // Lets the SSL tab switch to the authentication tab by finding the tab whose text
            // equals that tab's name.
            sslTab.setAuthenticationTabOpener(() -> {
                for (CTabItem ctab : tabFolder.getItems()) {
                    if (ConnectionTab.AUTHENTICATION.getName().equals(ctab.getText())) {
                        tabFolder.setSelection(ctab);
                        break;
                    }
                }
            });
            return sslTab;
        });
        tabFolder.addTab(ConnectionTab.SSL.getName(), sslTabArea);
        sshTabArea = SwtUtils.createTab(tabFolder, new SshTabCreator(this));
        tabFolder.addTab(ConnectionTab.SSH.getName(), sshTabArea);
        proxyTabArea = SwtUtils.createTab(tabFolder, (Function<Composite, Composite>) this::createProxySection);
        tabFolder.addTab(ConnectionTab.PROXY.getName(), proxyTabArea);
        intelliShellTabArea = SwtUtils.createTab(tabFolder, (Function<Composite, Composite>) this::createIntelliShellTab);
        tabFolder.addTab(ConnectionTab.INTELLISHELL.getName(), intelliShellTabArea);
        mongoToolsTabArea = SwtUtils.createTab(tabFolder, (Function<Composite, Composite>) this::createMongoToolsTab);
        tabFolder.addTab(ConnectionTab.MONGODB_TOOLS.getName(), mongoToolsTabArea);
        advancedTabArea = SwtUtils.createTab(tabFolder, (Function<Composite, Composite>) this::createAdvancedArea);
        tabFolder.addTab(ConnectionTab.ADVANCED.getName(), advancedTabArea);
        // The Collection History tab exists only when history is available, which is why the
        // history buttons are held as Optionals.
        if (HistoryUtils.isAvailable()) {
            historyArea = createHistoryArea(tabFolder);
            tabFolder.addTab(ConnectionTab.COLLECTION_HISTORY.getName(), historyArea);
        }
        // Automation ids are attached only after all tabs exist.
        registerTabIds();
    }

    private void registerTabIds() {
        // Maps each tab title, for example "MongoDB Tools", to its automation id.
        Map<String, String> tabIds = Map.ofEntries(Map.entry("Server", "CM_SERVER_TAB"),
                Map.entry("Authentication", "CM_AUTHENTICATION_TAB"),
                Map.entry("SSL", "CM_SSL_TAB"),
                Map.entry("SSH", "CM_SSH_TAB"),
                Map.entry("Proxy", "CM_PROXY_TAB"),
                Map.entry("IntelliShell", "CM_INTELLISHELL_TAB"),
                Map.entry("MongoDB Tools", "CM_TOOLS_TAB"),
                Map.entry("Advanced", "CM_ADVANCED_TAB"),
                Map.entry("Collection History", "CM_COLLECTION_HISTORY_TAB"));
        AutomationIds.registerTabIds(tabFolder, tabIds);
    }

    private void createColorToolBar(Composite container) {
        colorToolBar = (ToolBar) WidgetFactory.TOOL_BAR.create(container);
        colorToolBar.setBackground(connectionColor);
        AutomationIds.setId(colorToolBar, "CM_CONNECTION_COLOR_TOOL_BAR");

        ToolItem colorTool = new ToolItem(colorToolBar, 64);
        colorTool.setImage(ColorPalette.getColorIcon());
        colorTool.setToolTipText("Set the default color for this connection");

        Menu menu = new Menu(colorToolBar);
        // Picking a color logs telemetry, marks colorChanged and recolors the toolbar. The
        // supplier gives the current color, or the name text's foreground when no color is set.
        ColorPalette.fillMenu(menu, (Consumer<Color>) color -> {
            Logger.debug("Color selected: " + color);
            Telemetry.INSTANCE.logColorCodeConnection();
            colorChanged = true;
            setConnectionColor(color);
        }, () -> {
            if (connectionColor != null) {
                return connectionColor;
            }
            return connectionNameText.getForeground();
        }, "Default");

        // Opens the palette menu just below the tool item, in display coordinates, but only if the
        // coloring feature prompt lets the user continue.
        Runnable popupMenuAction = () -> {
            if (!AppRuntime.promptForFeature(getShell(), Feature.CONNECTION_COLORING)) {
                return;
            }
            final Rectangle comboBounds = colorTool.getBounds();
            final Point menuPoint = new Point(comboBounds.x, comboBounds.y + comboBounds.height);
            Point p3 = colorToolBar.toDisplay(menuPoint);
            menu.setLocation(p3.x, p3.y);
            menu.setVisible(true);
        };
        colorToolBar.setMenu(menu);
        // Setting doit to false stops the platform's own context-menu handling, so a right click
        // opens the same positioned menu as the tool item.
        colorToolBar.addMenuDetectListener(e -> {
            e.doit = false;
            popupMenuAction.run();
        });
        colorTool.addSelectionListener(new ColorItemListener(this, popupMenuAction));
    }

    /*
     * Binds the next/previous tab shortcuts to switching the tabs of the dialog.
     */
    private void createTabShortcuts(Composite container) {
        // The next and previous tab shortcuts page through the tab folder using SWT traversal.
        ShortcutTable tabShortcuts = new ShortcutTable();
        tabShortcuts.bind(ShortcutAction.MAIN_MENU_VIEW_NEXT_TAB).bindRunnable(() -> tabFolder.traverse(SWT.TRAVERSE_PAGE_NEXT));
        tabShortcuts.bind(ShortcutAction.MAIN_MENU_VIEW_PREVIOUS_TAB).bindRunnable(() -> tabFolder.traverse(SWT.TRAVERSE_PAGE_PREVIOUS));
        KeyListeners.attachTo(container, tabShortcuts);
    }

    /**
     * Creates the main area widget with its own grid layout, limited in height on small screens
     */
    private Composite createMainArea(Composite parent) {
        Composite mainArea = (Composite) super.createDialogArea(parent);
        // The preferred size is 700 pixels wide on Linux and 550 elsewhere, and 550 pixels tall.
        Point fixedSize = new Point(OsInfo.isLinux() ? 700 : 550, 550);
        Point maxSize = null;
        var screen = SwtUtils.getMonitor(getShell());
        int maxHeight = screen.getBounds().height;
        // On monitors under 800 pixels tall, the height is capped at the monitor height minus 200:
        // a 768-pixel screen allows 568, and a 720-pixel screen allows 520, which also lowers the
        // preferred height to 520.
        if (maxHeight < 800) {
            maxSize = new Point(fixedSize.x, maxHeight - 200);
            fixedSize.y = Math.min(fixedSize.y, maxSize.y);
        }
        // The main area fills the dialog, and the size cap applies only on small screens.
        GridDataBuilder gridBuilder = GridDataBuilder.fillDefaults().align(GridData.FILL, GridData.FILL).grab(true, true);
        if (maxSize != null) {
            gridBuilder.maxSize(maxSize);
        }
        mainArea.setLayoutData(gridBuilder.build());
        mainArea.setLayout(GridLayoutBuilder.swtDefaults().margins(10, 0).extendedMargins(0, 0, 10, 0).spacing(5, 10).numColumns(3).equalWidth(false).create());
        return mainArea;
    }

    /**
     * Overridden to cancel any active Discover create ops
     */
    @Override
    protected void cancelPressed() {
        // While discovery runs, Cancel only stops it and re-enables the buttons and member
        // controls, and the dialog stays open. Otherwise the secrets are wiped before the dialog
        // closes.
        if (connectionManager.isDiscoveryRunning()) {
            connectionManager.cancelDiscovery();
            setButtonsEnabled(true);
            setMembersEnabled(true);
        } else {
            clearSecrets();
            super.cancelPressed();
        }
    }


    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        parent.setLayoutData(GridDataBuilder.swtDefaults().align(GridData.FILL, GridData.CENTER).grab(true, false).create());
        createTestButton(parent);
        // The blank label takes the spare width, which pushes Save and Cancel to the right of Test
        // Connection.
        Label blank = new Label(parent, SWT.NONE);
        blank.setLayoutData(GridDataBuilder.swtDefaults().align(GridData.FILL, GridData.CENTER).grab(true, false).create());

        // increase the number of columns in the GridLayout provided by the super implementation
        GridLayout blankGridLayout = (GridLayout) parent.getLayout();
        // JFace's createButton adds a column for each button it makes, but the spacer label is not
        // a button, so one column is added for it by hand.
        blankGridLayout.numColumns = blankGridLayout.numColumns + 1;
        blankGridLayout.makeColumnsEqualWidth = false;

        // Save is the default button; updateOkButton and setButtonsEnabled drive whether it is
        // enabled.
        saveButton = createButton(parent, IDialogConstants.OK_ID, "&Save", true);
        saveButton.setToolTipText("CTRL + Enter or Cmd + Enter");
        AutomationIds.setId(saveButton, "CM_BTN_SAVE");
        AutomationIds.setId(createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false),
                "CM_BTN_CANCEL");
    }

    private void createTestButton(Composite parent) {
        // Uses custom button id 3 with its own selection listener.
        testConnectionButton = createButton(parent, 3, "&Test Connection", true);
        testConnectionButton.addSelectionListener(new TestConnectionListener(this));
        AutomationIds.setId(testConnectionButton, "CM_BTN_TEST_CONNECT");
    }

    /**
     * Overridden to collect and check the fields before the dialog is closed with OK
     */
    @Override
    protected void okPressed() {
        // On a validation error the message is shown and the dialog stays open, with the fields
        // partly updated.
        try {
            collectFields();
        } catch (Exception e) {
            showError(e);
            return;
        }
        // The checks run in order: the optional save guard, then SaveValidator for the folder, id
        // and name. Either one can keep the dialog open.
        if (saveGuard != null && !(Boolean) saveGuard.get())
            return;
        if (SaveValidator.getInstance().rejectsSave(folderId, connectionId, connectionName, getShell()))
            return;

        // The chosen SSH profile's name is kept, or an empty string when no profile is selected.
        if (sshSettings instanceof ProfileSshPanel && sshProvider.isPresent()) {
            var profile = ((ProfileSshPanel) sshSettings).getSelectedProfile();
            setSshProfileName(profile == null ? "" : profile.getName());
        }

        // Reached only when every check above has passed.
        super.okPressed();
    }

    /**
     * Imports a uri into the connection
     *
     * @param text       uri
     * @param quietError if true, a failed import is reported in a message box
     * @return importing was successful
     */
    final boolean importUri(String text, boolean quietError) {
        try {
            // parseUri returns a Pair of the parsed connection and its folder-path source.
            Pair result = connectionManager.parseUri(text.strip());
            ConnectionConfig connectionInfo = (ConnectionConfig) result.getKey();
            // The parsed connection keeps this dialog's id and stored URI, and a blank parsed name
            // is replaced with the text currently in the name field.
            connectionInfo.setId(connectionId);
            connectionInfo.setUri(uriText);
            connectionInfo.sanitize();

            if (Strings.isNullOrEmpty(connectionInfo.getName())) {
                connectionInfo.setName(connectionNameText.getText().strip());
            }

            // The same parsed object is loaded, with folders assigned from the pair's value, and
            // then shown. A failure anywhere is logged and returns false.
            loadConnection((ConnectionConfig) result.getKey(), (PrivateKeyStoreListener) result.getValue());
            populateFields();

            return true;
        } catch (Exception error) {
            Logger.debug(error, "Failed to import URI");
            // A true quietError shows the failure in a message box; with false the failure is only
            // logged.
            if (quietError) {
                MessageDialog.openInformation(getShell(), "Failed to import the URI",
                        "Failed to import the URI.\n" + error.getMessage());
            }

            return false;
        }
    }

    /**
     * Prepares the Server tab fields
     *
     * @param parent parent composite
     * @return the panel with all components inside
     */
    private Composite createServerTab(Composite parent) {
        // Four-column grid holding the type selector, a separator, the type stack, the
        // read-preference stack, the optional read-only lock, a filler, and then the URI import
        // and export buttons.
        Composite container = new Composite(parent, SWT.NULL);
        container.setLayout(GridLayoutBuilder.swtDefaults().numColumns(4).equalWidth(false).margins(10, 10).spacing(10, 5).extendedMargins(0, 0, 0, 0).create());
        createConnectionTypeSelector(container);
        SwtUtils.addSeparator(container, new Point(4, 1), new Point(0, 5));
        createTypeStacks(container);
        // The read-preference stack starts on the empty area, which is the one used for standalone
        // servers.
        readPrefStack = new Composite(container, SWT.NONE);
        readPrefStack.setLayoutData(GridDataBuilder.swtDefaults().span(4, 1).indent(0, 5).grab(true, false).create());
        emptyReadPrefArea = new Composite(readPrefStack, SWT.NULL);
        replicaSetReadPrefArea = createReplicaReadPrefArea(readPrefStack);
        shardedReadPrefArea = createShardedReadPrefArea(readPrefStack);
        dnsReadPrefArea = createDnsReadPrefArea(readPrefStack);
        StackLayout prefLayout = new StackLayout();
        prefLayout.topControl = emptyReadPrefArea;
        readPrefStack.setLayout(prefLayout);
        createReadOnlyLock(container);
        // Zero-height filler that takes the spare vertical space, keeping the URI buttons at the
        // bottom.
        new Composite(container, SWT.NONE).setLayoutData(GridDataBuilder.swtDefaults().grab(true, true).span(4, 1).hint(0, 0).create());
        SwtUtils.addPlainSeparator(container, new Point(4, 1));
        Composite importGroup = new Composite(container, SWT.NONE);
        importGroup.setLayoutData(GridDataBuilder.swtDefaults().span(4, 1).indent(0, 5).grab(true, false).create());
        importGroup.setLayout(GridLayoutBuilder.swtDefaults().numColumns(2).equalWidth(false).margins(0, 0).spacing(15, 5).extendedMargins(0, 0, 0, 0).create());
        AutomationIds.setId(createFromUriButton(importGroup), "CM_BTN_FROM_URI");
        Link fromDesc = new Link(importGroup, SWT.WRAP);
        fromDesc.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(1, 1).create());
        fromDesc.setText("Use this option to import connection details from a connection string / URI");
        AutomationIds.setId(createToUriButton(importGroup), "CM_BTN_TO_URI");
        Link toDesc = new Link(importGroup, SWT.WRAP);
        toDesc.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(1, 1).create());
        toDesc.setText("Use this option to export complete connection details to a connection string / URI");
        return container;
    }

    private void createReadOnlyLock(Composite parent) {
        // Without the READ_ONLY_LOCK feature no check is created and readOnlyLockCheck stays null,
        // which populateFields and collectFields test for.
        if (AppRuntime.hasFeature(Feature.READ_ONLY_LOCK)) {
            SwtUtils.addSeparator(parent, new Point(4, 1), new Point(0, 5));
            Composite container = new Composite(parent, SWT.NONE);
            container.setLayout(GridLayoutBuilder.fillDefaults().equalWidth(false).numColumns(2).create());
            container.setLayoutData(GridDataBuilder.swtDefaults().span(3, 1).grab(true, false).create());
            // A connection under administrator control gets a disabled, relabelled check.
            // currentConnection is null when the dialog was opened without a connection.
            final boolean adminLocked = currentConnection != null && AdminLockPolicy.isAdminControlled(currentConnection);
            readOnlyLockCheck = new Button(container, SWT.CHECK);
            if (adminLocked) {
                readOnlyLockCheck.setEnabled(false);
                readOnlyLockCheck.setText("Read-Only Lock (administrator controlled)");
            } else {
                readOnlyLockCheck.setText("Read-Only Lock");
            }
            AutomationIds.setId(readOnlyLockCheck, "CM_CHECK_READ_ONLY");
            var helpIcon = SwtUtils.addHelpIcon(container, "Enable the read-only lock by default for results shown from this connection. " +
                    "Note this will make the results read-only within " +
                    AppRuntime.getDisplayName() +
                    ", it will not affect MongoDB user permissions or roles or the state of the data on the server.");
            AutomationIds.setId(helpIcon, "CM_ICON_TOOLBAR");
        }
    }

    private Button createFromUriButton(Composite container) {
        return createLinkButton(container, "&From URI...", "NEW_CONNECTION_FROM_URI_BUTTON", new FromUriListener(this));
    }

    private Button createToUriButton(Composite container) {
        return createLinkButton(container, "To &URI...", "NEW_CONNECTION_TO_URI_BUTTON", new ToUriListener(this));
    }

    private Button createLinkButton(Composite container, String text, String id, SelectionAdapter listener) {
        Button button = new Button(container, SWT.PUSH);
        setButtonLayoutData(button);
        button.setText(text);
        // The component id is stored on the button under this fixed data key.
        button.setData("@@_3T_COMPONENT_ID_@@", id);
        button.addSelectionListener(listener);
        return button;
    }

    /**
     * Creates the stack with the server areas of all connection types
     */
    private void createTypeStacks(Composite container) {
        // All four type areas share one StackLayout in which only the top control is visible,
        // starting with the standalone area.
        connectionTypeStack = new Composite(container, SWT.NULL);
        connectionTypeStack.setLayoutData(GridDataBuilder.swtDefaults().span(4, 1).indent(0, 5).grab(true, false).create());
        standaloneArea = createStandaloneArea(connectionTypeStack);
        replicaSetArea = createReplicaSetArea(connectionTypeStack);
        shardedClusterArea = createShardedArea(connectionTypeStack);
        dnsSeedlistArea = createDnsArea(connectionTypeStack);
        StackLayout stackLayout = new StackLayout();
        stackLayout.topControl = standaloneArea;
        connectionTypeStack.setLayout(stackLayout);
    }

    /**
     * Create connection selector drop down
     *
     * @param parent parent composite
     */
    private void createConnectionTypeSelector(Composite parent) {
        Label selectorLabel = new Label(parent, SWT.NONE);
        selectorLabel.setText("Connection Type:");
        // Lists every ConnectionType by its description, starting at STANDALONE.
        connectionTypeSelector = new EnumComboBox<>(parent, Arrays.asList(ConnectionType.values()), ConnectionType.STANDALONE,
                (Function<ConnectionType, String>) ConnectionType::getDescription);
        connectionTypeSelector.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, GridData.CENTER).grab(true, false).span(3, 1).create());
        connectionTypeSelector.addSelectionConsumer((Consumer<ConnectionType>) this::onTypeChanged);
        // The initial selection is recorded so that onTypeChanged can tell a real change from a
        // repeat.
        connectionTypeSelector.setData("currentSelection", connectionTypeSelector.getSelected());
        AutomationIds.setId(connectionTypeSelector, "CM_CONNECTION_TYPE");
    }

    private Composite createIntelliShellTab(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(GridLayoutBuilder.swtDefaults().margins(10, 10).spacing(10, 10).create());
        // This tab's "Use global settings" check is held in useGlobalProxy and its panel in
        // proxyPanel; those names do not refer to network proxies.
        useGlobalProxy = new Button(container, SWT.CHECK);
        useGlobalProxy.setText("Use global settings");
        useGlobalProxy.addSelectionListener(new GlobalProxyListener(this));
        proxyPanel = new ShellPreferencesComposite(container);
        return container;
    }

    private Composite createMongoToolsTab(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(GridLayoutBuilder.swtDefaults().margins(10, 10).spacing(10, 10).create());
        // The MongoDB Tools tab holds the IntelliShellPanel together with the
        // useGlobalIntelliShellCheck box.
        useGlobalIntelliShellCheck = new Button(container, SWT.CHECK);
        useGlobalIntelliShellCheck.setText("Use global settings");
        useGlobalIntelliShellCheck.addSelectionListener(new GlobalIntelliShellListener(this));
        intelliShellPanel = new IntelliShellPanel(container);
        return container;
    }

    /**
     * Update the Server fields based on what were changed
     *
     * @param selectedType the selected type
     */
    private void onTypeChanged(ConnectionType selectedType) {
        StackLayout mainLayout = (StackLayout) connectionTypeStack.getLayout();
        StackLayout prefLayout = (StackLayout) readPrefStack.getLayout();
        // The new type is compared by identity with the recorded selection, and a repeat returns
        // before any relayout.
        if (selectedType == connectionTypeSelector.getData("currentSelection")) {
            return;
        } else {
            connectionTypeSelector.setData("currentSelection", selectedType);
        }
        // Each type shows its own server area and read-preference area; standalone shows the empty
        // read-preference area.
        switch (selectedType) {
            case REPLICA_SET:
                mainLayout.topControl = replicaSetArea;
                prefLayout.topControl = replicaSetReadPrefArea;
                break;
            case SHARDED_CLUSTER:
                mainLayout.topControl = shardedClusterArea;
                prefLayout.topControl = shardedReadPrefArea;
                break;
            case DNS_SEEDLIST:
                mainLayout.topControl = dnsSeedlistArea;
                prefLayout.topControl = dnsReadPrefArea;
                break;
            case STANDALONE:
                mainLayout.topControl = standaloneArea;
                prefLayout.topControl = emptyReadPrefArea;
                break;
            default:
        }
        // StackLayout needs layout() after topControl changes for the new area to appear.
        connectionTypeStack.layout();
        readPrefStack.layout();
    }

    /**
     * Composes the standalone section widgets in the server tab
     * items in the same grid layout
     *
     * @param parent gridlayout parent
     */
    private Composite createStandaloneArea(Composite parent) {
        Composite standaloneArea = new Composite(parent, SWT.NULL);
        standaloneArea.setLayout(GridLayoutBuilder.fillDefaults().numColumns(4).spacing(10, 5).create());
        Label hostLabel = new Label(standaloneArea, SWT.NONE);
        hostLabel.setText("Server:");
        hostLabel.setLayoutData(GridDataBuilder.swtDefaults().align(GridData.FILL, GridData.CENTER).create());
        standaloneHostText = new Text(standaloneArea, SWT.BORDER);
        standaloneHostText.setLayoutData(GridDataBuilder.swtDefaults().align(GridData.FILL, GridData.CENTER).grab(true, false).create());
        AutomationIds.setId(standaloneHostText, "CM_STANDALONE_SERVER");
        Label portLabel = new Label(standaloneArea, SWT.NONE);
        portLabel.setText("Port:");
        portLabel.setLayoutData(GridDataBuilder.swtDefaults().align(GridData.FILL, GridData.CENTER).create());
        standalonePortText = new Text(standaloneArea, SWT.BORDER);
        standalonePortText.setLayoutData(GridDataBuilder.swtDefaults().align(GridData.FILL, GridData.CENTER).create());
        // Five characters are enough for the largest port, 65535.
        standalonePortText.setTextLimit(5);
        AutomationIds.setId(standalonePortText, "CM_STANDALONE_PORT");
        return standaloneArea;
    }

    private Composite createReplicaSetArea(Composite parent) {
        Composite replicaSetArea = new Composite(parent, SWT.NULL);
        replicaSetArea.setLayout(GridLayoutBuilder.fillDefaults().numColumns(4).spacing(10, 5).create());
        // make a sub-composite for members label to concentrate it on the top 2 rows of this layout
        Composite subArea = new Composite(replicaSetArea, SWT.NONE);
        subArea.setLayout(GridLayoutBuilder.fillDefaults().margins(0, 5).create());
        // Spans two rows so that the label column lines up with the viewer to its right.
        subArea.setLayoutData(GridDataBuilder.swtDefaults().span(1, 2).create());
        Label memberLabel = new Label(subArea, SWT.NONE);
        memberLabel.setText("Members:");
        // used to achieve alignment with the Connection Type combo
        Label invisibleLabel = new Label(subArea, SWT.NONE);
        invisibleLabel.setText("Connection Type:");
        invisibleLabel.setVisible(false);
        // create viewer with buttons
        Composite viewerArea = new Composite(replicaSetArea, SWT.NONE);
        viewerArea.setLayoutData(GridDataBuilder.swtDefaults().grab(true, true).span(3, 3).create());
        viewerArea.setLayout(GridLayoutBuilder.fillDefaults().numColumns(3).spacing(10, 5).create());
        createMembersViewer(viewerArea);
        AutomationIds.setId(replicaSetMembersViewer.getControl(), "CM_MULTIPLE_SERVERS_LIST");
        createAddMemberButton(viewerArea);
        AutomationIds.setId(addReplicaMemberButton, "CM_BTN_ADD_REPLICA_MEMBER");
        createRemoveMemberButton(viewerArea);
        AutomationIds.setId(removeReplicaMemberButton, "CM_BTN_REMOVE_REPLICA_MEMBER");
        createDiscoverButton(viewerArea);
        AutomationIds.setId(discoverReplicaMemberButton, "CM_BTN_DISCOVER_REPLICA_MEMBER");
        createEditMemberButton(viewerArea);
        AutomationIds.setId(editReplicaMemberButton, "CM_BTN_EDIT_REPLICA_MEMBER");
        return replicaSetArea;
    }

    private void createMembersViewer(Composite viewerArea) {
        replicaSetMembersViewer = new ListViewer(viewerArea,
                SWT.MULTI | SWT.V_SCROLL | SWT.BORDER);
        final var membersList = replicaSetMembersViewer.getList();
        membersList.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(2, 4).create());
        replicaSetMembersViewer.setContentProvider(new ArrayContentProvider());
        replicaSetMembersViewer.setLabelProvider(new ReplicaMemberLabels(this));
        // The default ViewerComparator sorts the rows by their label text.
        replicaSetMembersViewer.setComparator(new ViewerComparator());
        // A double-click edits only when exactly one member is selected.
        replicaSetMembersViewer.addOpenListener(e -> {
            IStructuredSelection selection = (IStructuredSelection) replicaSetMembersViewer.getSelection();
            if (selection.size() != 1) {
                return;
            } else {
                editMember(selection);
            }
        });
    }

    private Composite createShardedArea(Composite parent) {
        Composite shardedArea = new Composite(parent, SWT.NULL);
        shardedArea.setLayout(GridLayoutBuilder.fillDefaults().numColumns(4).spacing(10, 5).create());
        // make a sub-composite for hosts label to concentrate it on the top 2 rows of this layout
        Composite subArea = new Composite(shardedArea, SWT.NONE);
        subArea.setLayout(GridLayoutBuilder.fillDefaults().margins(0, 5).create());
        subArea.setLayoutData(GridDataBuilder.swtDefaults().span(1, 2).create());
        Label hostsLabel = new Label(subArea, SWT.NONE);
        hostsLabel.setText("Hosts:");
        // used to achieve alignment with the Connection Type combo
        Label invisibleLabel = new Label(subArea, SWT.NONE);
        invisibleLabel.setText("Connection Type:");
        invisibleLabel.setVisible(false);
        // create viewer with buttons
        final Composite viewerArea = new Composite(shardedArea, SWT.NONE);
        viewerArea.setLayoutData(GridDataBuilder.swtDefaults().grab(true, true).span(3, 3).create());
        viewerArea.setLayout(GridLayoutBuilder.fillDefaults().numColumns(3).spacing(10, 5).create());
        createHostsViewer(viewerArea);
        AutomationIds.setId(shardedHostsViewer.getControl(), "SB_MULTI_SERVER_HOSTS_LIST");
        // The hosts viewer is set up like the members viewer, but here after it is created.
        shardedHostsViewer.setContentProvider(new ArrayContentProvider());
        shardedHostsViewer.setLabelProvider(new ShardHostLabels(this));
        shardedHostsViewer.setComparator(new ViewerComparator());
        shardedHostsViewer.addOpenListener(e -> {
            IStructuredSelection selection = (IStructuredSelection) shardedHostsViewer.getSelection();
            if (selection.size() != 1) {
                return;
            } else {
                editHost(selection);
            }
        });
        createAddHostButton(viewerArea);
        AutomationIds.setId(addHostButton, "SB_BTN_SHARDED_CLUSTER_HOST_ADD");
        createRemoveHostButton(viewerArea);
        AutomationIds.setId(removeHostButton, "SB_BTN_SHARDED_CLUSTER_HOST_REMOVE");
        createEditHostButton(viewerArea);
        AutomationIds.setId(editHostButton, "SB_BTN_SHARDED_CLUSTER_HOST_EDIT");
        return shardedArea;
    }

    private void createHostsViewer(Composite viewerArea) {
        shardedHostsViewer = new ListViewer(viewerArea,
                SWT.MULTI | SWT.V_SCROLL | SWT.BORDER);
        final var hostList = shardedHostsViewer.getList();
        hostList.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(2, 3).create());
    }

    /**
     * Static helper for the top-aligned push buttons next to the viewers.
     */
    private static Button createButton2(Composite viewerArea, String text, SelectionAdapter listener) {
        GridData buttonData = GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.TOP).grab(false, false).create();
        final Button editButton = new Button(viewerArea, SWT.PUSH);
        editButton.setLayoutData(buttonData);
        editButton.setText(text);
        editButton.addSelectionListener(listener);
        return editButton;
    }

    /**
     * helper to create a button and bind it to the supplied viewer
     */
    private Button createViewerButton(Composite parent, String text, Consumer action, ListViewer viewer) {
        ContextEntry listener = new ContextEntry(this, viewer, action);
        return createButton2(parent, text, listener);
    }

    private void createEditMemberButton(Composite viewerArea) {
        // Edit does nothing unless exactly one member is selected.
        editReplicaMemberButton = createViewerButton(viewerArea, "&Edit", (Consumer<IStructuredSelection>) selection -> {
            if (selection.size() != 1) {
                return;
            } else {
                editMember(selection);
            }
        }, replicaSetMembersViewer);
    }

    private void createRemoveMemberButton(Composite viewerArea) {
        // Removes every selected member by equality and then refreshes; an empty selection changes
        // nothing.
        removeReplicaMemberButton = createViewerButton(viewerArea, "&Remove", (Consumer<IStructuredSelection>) (selection) -> {
            if (!selection.isEmpty()) { // remove selected members
                replicaSetMembers.removeAll(selection.toList()); // remove selected servers
                replicaSetMembersViewer.refresh();
            }
        }, replicaSetMembersViewer);
    }

    private void createDiscoverButton(Composite viewerArea) {
        discoverReplicaMemberButton = createButton2(viewerArea, "&Discover", new EditorContext(this));
    }

    private void createAddMemberButton(Composite viewerArea) {
        addReplicaMemberButton = createButton2(viewerArea, "&Add...", new ShellOwnership(this));
    }

    private void createEditHostButton(Composite viewerArea) {
        editHostButton = createViewerButton(viewerArea, "&Edit", (Consumer<IStructuredSelection>) selection -> {
            if (selection.size() != 1) {
                return;
            } else {
                editHost(selection);
            }
        }, shardedHostsViewer);
    }

    private void createRemoveHostButton(Composite viewerArea) {
        removeHostButton = createViewerButton(viewerArea, "&Remove", (Consumer<IStructuredSelection>) (selection) -> {
            if (!selection.isEmpty()) { // remove selected hosts
                shardedHosts.removeAll(selection.toList()); // remove selected servers
                shardedHostsViewer.refresh();
            }
        }, shardedHostsViewer);
    }

    private void createAddHostButton(final Composite viewerArea) {
        // The editor starts from the first selected host, or from a blank Server when nothing is
        // selected. A confirmed, non-null result is added (a duplicate is ignored), then the
        // viewer is refreshed and the new host selected.
        addHostButton = createViewerButton(viewerArea, "&Add...", (Consumer<IStructuredSelection>) (selection) -> {
            final HostEditorDialog hostEditor = new HostEditorDialog(getShell());
            hostEditor.setShellText("Add New Host");
            if (!selection.isEmpty()) {
                hostEditor.setServer((Server) selection.getFirstElement());
            } else {
                hostEditor.setServer(new Server());
            }
            // open editor dialog and store new server
            if (Window.OK == hostEditor.open()) {
                Server host = hostEditor.getServer();
                if (null != host) {
                    addHost(host);
                    shardedHostsViewer.refresh();
                    shardedHostsViewer.setSelection(new StructuredSelection(host));
                }
            }
        }, shardedHostsViewer);
    }

    /**
     * Edits one host in a separate dialog; a result with the same text as before does nothing.
     */
    private void editHost(IStructuredSelection selection) {
        final HostEditorDialog hostEditor = new HostEditorDialog(getShell());
        hostEditor.setShellText("Edit Host");
        Server oldHost = (Server) selection.getFirstElement();
        hostEditor.setServer(oldHost);
        int state = hostEditor.open();
        Server updatedHost = hostEditor.getServer();
        if (Window.OK == state && !updatedHost.toString().equals(oldHost.toString())) {
            // The new value is added first, and the old host is removed only if that succeeds.
            // Renaming host A to a host B that is already listed therefore keeps A and shows a
            // message.
            boolean isAdded = addHost(updatedHost);
            if (isAdded) {
                shardedHosts.remove(oldHost);
            } else {
                MessageDialog.openInformation(getShell(), "Edit Host", String.format("The server '%s' is in your list already. The edit was ignored.", updatedHost));
            }
            shardedHostsViewer.refresh();
        }
    }

    private void editMember(IStructuredSelection selection) {
        final HostEditorDialog hostEditor = new HostEditorDialog(getShell());
        hostEditor.setShellText("Edit Member");

        Server oldMember = (Server) selection.getFirstElement();
        hostEditor.setServer(oldMember);
        int state = hostEditor.open();
        Server updatedHost = hostEditor.getServer();
        // Follows the same rule as editHost, applied to replica set members.
        if (Window.OK == state && !updatedHost.toString().equals(oldMember.toString())) {
            boolean isAdded = addMember(updatedHost);
            if (isAdded) {
                replicaSetMembers.remove(oldMember);
            } else {
                MessageDialog.openInformation(getShell(), "Edit Member", String.format("The server '%s' is in your list already. The edit was ignored.", updatedHost));
            }
            replicaSetMembersViewer.refresh();
        }
    }

    private Composite createDnsArea(Composite parent) {
        Composite dnsArea = new Composite(parent, SWT.NULL);
        dnsArea.setLayout(GridLayoutBuilder.fillDefaults().numColumns(2).spacing(10, 5).create());
        new Label(dnsArea, SWT.NONE).setText("Server:");
        // The hint text appears while the field is empty.
        dnsServerText = new HintTextBox(dnsArea, "test.example.com");
        dnsServerText.setLayoutData(GridDataBuilder.swtDefaults().grab(true, false).create());
        AutomationIds.setId(dnsServerText, "CM_SERVER");
        // Invisible filler in the first column, so the description sits under the text field.
        new Label(dnsArea, SWT.NONE).setVisible(false);
        Link serverDesc = new Link(dnsArea, SWT.NONE);
        serverDesc.setLayoutData(GridDataBuilder.swtDefaults().grab(true, false).create());
        // The connection type's display name is looked up in the app's label table.
        var connTypeDisplayName = AppConfig.LABELS.get("DNS Seedlist (mongo+srv connections)");
        serverDesc.setText(String.format("Enter the MongoDB %s server name you want to use.", connTypeDisplayName));
        serverDesc.addSelectionListener(new ShellDisposeCheck(this));
        AutomationIds.setId(serverDesc, "CM_ENTER_THE_MONGODB_SERVER_NAME");
        return dnsArea;
    }

    private Composite createReplicaReadPrefArea(Composite parent) {
        // Assigns the field directly as well as returning the composite, so the caller's
        // assignment stores the same object.
        replicaSetReadPrefArea = new Composite(parent, SWT.NONE);
        replicaSetReadPrefArea.setLayout(GridLayoutBuilder.fillDefaults().numColumns(4).extendedMargins(0, 0, 0, 0).create());
        replicaSetReadPrefArea.setLayoutData(GridDataBuilder.swtDefaults().span(4, 1).grab(true, false).create());

        SwtUtils.addSeparator(replicaSetReadPrefArea, new Point(4, 1), new Point(0, 5));

        Label nameLabel = new Label(replicaSetReadPrefArea, SWT.NONE);
        nameLabel.setText("Replica Set Name:");
        replicaSetNameText = new Text(replicaSetReadPrefArea, SWT.BORDER);
        replicaSetNameText.setLayoutData(GridDataBuilder.swtDefaults().span(3, 1).grab(true, false).create());
        AutomationIds.setId(replicaSetNameText, "CM_REPLICA_SET_NAME");

        Label prefLabel = new Label(replicaSetReadPrefArea, SWT.NONE);
        prefLabel.setText("Read Preference:");
        Composite prefArea = new Composite(replicaSetReadPrefArea, SWT.NONE);
        prefArea.setLayoutData(GridDataBuilder.swtDefaults().span(3, 1).grab(true, false).create());
        prefArea.setLayout(GridLayoutBuilder.fillDefaults().numColumns(3).spacing(10, 5).margins(0, 0).create());
        readPrefCombo = new EnumComboBox<>(prefArea, Arrays.asList(ReadPreferenceOption.values()), ReadPreferenceOption.DEFAULT,
                (Function<ReadPreferenceOption, String>) ReadPreferenceOption::toString);
        readPrefCombo.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, GridData.CENTER).grab(true, false).span(3, 1).create());
        readPrefCombo.setData("prevSelection", readPrefCombo.getSelected());
        AutomationIds.setId(readPrefCombo, "CM_DROPDOWN_READ_PREFERENCE");
        // Binds this area's combo to the replica set's working tag list.
        createReadPrefTagsSection(replicaSetReadPrefArea, readPrefCombo, replicaSetTags);

        return replicaSetReadPrefArea;
    }

    private Composite createShardedReadPrefArea(Composite parent) {
        shardedReadPrefArea = new Composite(parent, SWT.NONE);
        shardedReadPrefArea.setLayout(GridLayoutBuilder.fillDefaults().numColumns(4).extendedMargins(0, 0, 0, 0).create());
        shardedReadPrefArea.setLayoutData(GridDataBuilder.swtDefaults().span(4, 1).grab(true, false).create());

        SwtUtils.addSeparator(shardedReadPrefArea, new Point(4, 1), new Point(0, 5));

        Label prefLabel = new Label(shardedReadPrefArea, SWT.NONE);
        prefLabel.setText("Read Preference:");
        Composite prefArea = new Composite(shardedReadPrefArea, SWT.NONE);
        prefArea.setLayoutData(GridDataBuilder.swtDefaults().span(3, 1).grab(true, false).create());
        prefArea.setLayout(GridLayoutBuilder.fillDefaults().numColumns(3).spacing(10, 5).margins(0, 0).create());
        createShardedReadPrefCombo(prefArea);
        AutomationIds.setId(shardedReadPrefCombo, "CM_DROPDOWN_READ_PREFERENCE");
        createReadPrefTagsSection(shardedReadPrefArea, shardedReadPrefCombo, shardedClusterTags);

        return shardedReadPrefArea;
    }

    private void createShardedReadPrefCombo(Composite prefArea) {
        shardedReadPrefCombo = new EnumComboBox<>(prefArea, Arrays.asList(ReadPreferenceOption.values()), ReadPreferenceOption.DEFAULT,
                (Function<ReadPreferenceOption, String>) ReadPreferenceOption::toString);
        shardedReadPrefCombo.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, GridData.CENTER).grab(true, false).span(3, 1).create());
        shardedReadPrefCombo.setData("prevSelection", shardedReadPrefCombo.getSelected());
    }

    private Composite createDnsReadPrefArea(Composite parent) {
        dnsReadPrefArea = new Composite(parent, SWT.NONE);
        dnsReadPrefArea.setLayout(GridLayoutBuilder.fillDefaults().numColumns(4).extendedMargins(0, 0, 0, 0).create());
        dnsReadPrefArea.setLayoutData(GridDataBuilder.swtDefaults().span(4, 1).grab(true, false).create());

        SwtUtils.addSeparator(dnsReadPrefArea, new Point(4, 1), new Point(0, 5));

        Label nameLabel = new Label(dnsReadPrefArea, SWT.NONE);
        nameLabel.setText("Replica Set Name:");
        dnsReplicaSetNameText = new Text(dnsReadPrefArea, SWT.BORDER);
        dnsReplicaSetNameText.setLayoutData(GridDataBuilder.swtDefaults().span(3, 1).grab(true, false).create());
        AutomationIds.setId(dnsReplicaSetNameText, "CM_REPLICA_SET_NAME");

        Label prefLabel = new Label(dnsReadPrefArea, SWT.NONE);
        prefLabel.setText("Read Preference:");
        Composite prefArea = new Composite(dnsReadPrefArea, SWT.NONE);
        prefArea.setLayoutData(GridDataBuilder.swtDefaults().span(3, 1).grab(true, false).create());
        prefArea.setLayout(GridLayoutBuilder.fillDefaults().numColumns(3).spacing(10, 5).margins(0, 0).create());

        // The SRV name row is added to the area's grid after the preference row, so it appears
        // below it; the combo is created inside prefArea afterwards, which does not move it.
        var srvServiceNameLbl = new Label(dnsReadPrefArea, SWT.NONE);
        srvServiceNameLbl.setText("SRV Service Name (optional):");
        srvServiceNameText = new Text(dnsReadPrefArea, SWT.BORDER);
        srvServiceNameText.setLayoutData(GridDataBuilder.swtDefaults().span(3, 1).grab(true, false).create());
        AutomationIds.setId(srvServiceNameText, "SRV_SERVICE_NAME_OPTIONAL");

        dnsReadPrefCombo = new EnumComboBox<>(prefArea, Arrays.asList(ReadPreferenceOption.values()), ReadPreferenceOption.DEFAULT,
                (Function<ReadPreferenceOption, String>) ReadPreferenceOption::toString);
        dnsReadPrefCombo.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, GridData.CENTER).grab(true, false).span(3, 1).create());
        dnsReadPrefCombo.setData("prevSelection", dnsReadPrefCombo.getSelected());
        AutomationIds.setId(dnsReadPrefCombo, "CM_DROPDOWN_READ_PREFERENCE");

        createReadPrefTagsSection(dnsReadPrefArea, dnsReadPrefCombo, dnsSeedlistTags);

        return dnsReadPrefArea;
    }

    /**
     * Builds a tag-list editor for one combo and one working tag list. The viewer's open action
     * and the four buttons edit that list in place.
     */
    private void createReadPrefTagsSection(Composite area, EnumComboBox<ReadPreferenceOption> prefCombo, List<TagSet> dataList) {
        Composite container = new Composite(area, SWT.NONE);
        container.setLayout(GridLayoutBuilder.fillDefaults().numColumns(4).create());
        container.setLayoutData(GridDataBuilder.swtDefaults().span(4, 1).grab(true, false).create());
        // tags are not used when only primary is used
        container.setVisible(prefCombo.getSelected() != ReadPreferenceOption.PRIMARY);
        // The visibility listener re-evaluates on every change, and populateFields fires it after
        // loading.
        prefCombo.addSelectionConsumer((Consumer<ReadPreferenceOption>) selection -> {
            container.setVisible(prefCombo.getSelected() != ReadPreferenceOption.PRIMARY);
        });

        Label label = new Label(container, SWT.NONE);
        label.setText("Read Preference Tags:");
        Composite viewerArea = new Composite(container, SWT.NONE);
        viewerArea.setLayoutData(GridDataBuilder.swtDefaults().grab(true, true).span(3, 4).create());
        viewerArea.setLayout(GridLayoutBuilder.fillDefaults().numColumns(3).spacing(10, 5).create());
        ListViewer tagsViewer = new ListViewer(viewerArea, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER);
        tagsViewer.getList().setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(2, 4).create());
        tagsViewer.setLabelProvider(new ContextOwner(this));
        tagsViewer.setContentProvider(new ArrayContentProvider());
        // The viewer shows the list object itself, so edits become visible on refresh.
        tagsViewer.setInput(dataList);
        tagsViewer.addOpenListener(e -> {
            IStructuredSelection selection = (IStructuredSelection) tagsViewer.getSelection();
            if (selection.size() != 1) {
                return;
            }
            if (!(selection.getFirstElement() instanceof TagSet)) {
                return;
            }
            // A double-click edits one TagSet and refreshes the viewer only if the list changed.
            if (editTagSet((TagSet) selection.getFirstElement(), dataList)) {
                tagsViewer.refresh();
            }
        });

        // create buttons
        Button addTagButton = new Button(viewerArea, SWT.PUSH);
        addTagButton.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.TOP).grab(false, false).create());
        addTagButton.setText("&Add...");
        addTagButton.addSelectionListener(new TagAddListener(this, dataList, tagsViewer));

        Button removeTagButton = new Button(viewerArea, SWT.PUSH);
        removeTagButton.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.TOP).grab(false, false).create());
        removeTagButton.setText("&Remove");
        removeTagButton.addSelectionListener(new TagRemoveListener(this, tagsViewer, dataList));

        Button moveUpTagButton = new Button(viewerArea, SWT.PUSH);
        moveUpTagButton.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.TOP).grab(false, false).create());
        moveUpTagButton.setText("Move &Up");
        moveUpTagButton.addSelectionListener(new TableEditorPage(this, tagsViewer, dataList));


        Button moveDownTagButton = new Button(viewerArea, SWT.PUSH);
        moveDownTagButton.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.TOP).grab(false, false).create());
        moveDownTagButton.setText("Move &Down");
        moveDownTagButton.addSelectionListener(new TagMoveDownListener(this, tagsViewer, dataList));
    }

    private boolean editTagSet(TagSet oldTagSet, List<TagSet> dataList) {
        // The editor starts from the old set's tags, or from an empty list when there is no old
        // set.
        ArrayList<Tag> oldTagList = new ArrayList<>();
        if (oldTagSet != null) {
            oldTagSet.iterator().forEachRemaining(oldTagList::add);
        }
        final TagSetEditorDialog dialog = new TagSetEditorDialog(getShell(), oldTagList);
        dialog.setShellText("Edit Preference Tags");
        if (dialog.open() == Window.OK) {
            // Built from the editor's tags. If an identical set is already in the list, false is
            // returned and nothing changes.
            final TagSet newTagSet = new TagSet(dialog.getTags());
            // be sure that new tagset hasn't the same tags as one in list
            if (dataList.contains(newTagSet)) {
                return false;
            }
            // replace tag set, keeping the same position or add one if item wasn't set
            if (oldTagSet == null) {
                dataList.add(newTagSet);
            } else {
                // The old set is replaced at its own index, keeping the order. If it is no longer
                // in the list, nothing changes.
                final int index = dataList.indexOf(oldTagSet);
                if (index < 0) {
                    return false;
                }
                dataList.remove(index);
                dataList.add(index, newTagSet);
            }
            return true; // needs viewer refreshing
        } else {
            return false;
        }
    }

    public boolean isColorChanged() {
        return colorChanged;
    }

    /**
     * Adds a new member to the replica set member list
     *
     * @param newServer new server to be added to list
     * @return true if added, otherwise false
     */
    final boolean addMember(Server newServer) {
        // A duplicate, by equals, is refused with false; otherwise the member is added and the
        // list re-sorted.
        if (!replicaSetMembers.contains(newServer)) { // no double entries
            replicaSetMembers.add(newServer);
            Collections.sort(replicaSetMembers); // sort member list
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds a new host to the server list
     *
     * @param newHost new host to be added to list
     * @return true if added, otherwise false
     */
    private boolean addHost(Server newHost) {
        // Uses the same duplicate rule and sorting as addMember, for sharded hosts.
        if (!shardedHosts.contains(newHost)) { // no double entries
            shardedHosts.add(newHost);
            Collections.sort(shardedHosts);
            return true;
        } else {
            return false;
        }
    }

    private Composite createProxySection(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(GridLayoutBuilder.fillDefaults().numColumns(4).margins(10, 10).spacing(10, 5).extendedMargins(0, 0, 0, 0).create());

        Label label = new Label(container, SWT.NONE);
        label.setText("Connect using:");
        label.setLayoutData(GridDataBuilder.swtDefaults().span(4, 1).indent(0, 3).create());

        // tooltips wrap with a space on macOS and with a line break elsewhere
        int VT = OsInfo.isMac() ? ' ' : '\n';
        directProxyButton = new Button(container, SWT.RADIO);
        directProxyButton.setLayoutData(GridDataBuilder.swtDefaults().span(4, 1).indent(0, 4).create());
        directProxyButton.setText("Direct/No proxy");
        directProxyButton.setToolTipText("If selected, connections to this server will be established directly.");
        directProxyButton.addSelectionListener(new DirectProxyListener(this));

        appDefaultProxyButton = new Button(container, SWT.RADIO);
        appDefaultProxyButton.setLayoutData(GridDataBuilder.swtDefaults().span(4, 1).indent(0, 4).create());
        appDefaultProxyButton.setText("Application default proxy (see Network tab in "
                + (OsInfo.isMac() ? AppRuntime.getDisplayName() : "Edit") + " \u2192 Preferences...)");
        appDefaultProxyButton.setToolTipText("If selected, connections to this server will be established through" + (char) VT + "the proxy, configured globally for the application. If it's not set," + (char) VT + "connections will be established directly.");
        appDefaultProxyButton.addSelectionListener(new AppDefaultProxyListener(this));

        customProxyButton = new Button(container, SWT.RADIO);
        customProxyButton.setLayoutData(GridDataBuilder.swtDefaults().span(4, 1).indent(0, 4).create());
        customProxyButton.setText("Custom proxy");
        customProxyButton.setToolTipText("If selected, connections to this server will be established through" + (char) VT + "the specified HTTP proxy.");
        customProxyButton.addSelectionListener(new CustomProxyListener(this));

        Label protocolLabel = new Label(container, SWT.NONE);
        protocolLabel.setText("Protocol:");
        protocolLabel.setLayoutData(GridDataBuilder.swtDefaults().indent(15, 4).create());
        proxyProtocolCombo = (Combo) WidgetFactory.COMBO.create(container);
        proxyProtocolCombo.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.LEFT, GridData.CENTER).grab(false, false).span(3, 1).create());
        proxyProtocolCombo.setItems(new String[]{"HTTP", "SOCKS"});

        Label hostLabel = new Label(container, SWT.NONE);
        hostLabel.setText("Host name or address:");
        hostLabel.setLayoutData(GridDataBuilder.swtDefaults().indent(15, 5).create());
        proxyHostText = (Text) WidgetFactory.TEXT.create(container);
        proxyHostText.setLayoutData(GridDataBuilder.swtDefaults().indent(0, 3).grab(true, false).create());

        Label portLabel = new Label(container, SWT.NONE);
        portLabel.setText("Port:");
        portLabel.setLayoutData(GridDataBuilder.swtDefaults().indent(0, 5).create());
        proxyPortText = (Text) WidgetFactory.TEXT.create(container);
        proxyPortText.setLayoutData(GridDataBuilder.swtDefaults().indent(0, 3).create());
        proxyPortText.setTextLimit(5);

        // A second listener on the custom radio, added after the host and port widgets exist.
        customProxyButton.addSelectionListener(new CustomProxyRelayoutListener(this));

        proxyInfoLabel = new ProxyInfoLabel(this, container, SWT.NONE);
        proxyInfoLabel.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.END, GridData
                .CENTER).grab(false, false).span(1, 1).create());
        proxyInfoLabel.setImage(IconRegistry.getImage(IconKey.Info));
        proxyInfoLabel.setVisible(false);

        proxyNoteLabel = new ViewController(this, container, SWT.WRAP);
        // The note label's original foreground is kept in proxyNoteColor.
        proxyNoteColor = proxyNoteLabel.getForeground();
        proxyNoteLabel.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(3, 1).create());

        return container;
    }

    final void updateProxyControls() {
        // Protocol, host and port are editable, and the info and note labels visible, only for a
        // custom proxy.
        final boolean useProxy = customProxyButton.getSelection();
        proxyProtocolCombo.setEnabled(useProxy);
        proxyHostText.setEnabled(useProxy);
        proxyPortText.setEnabled(useProxy);
        proxyInfoLabel.setVisible(useProxy);
        proxyNoteLabel.setVisible(useProxy);
    }

    /**
     * Creates the collection history tab with the options to enable the history for that connection
     *
     * @param parent gridlayout parent
     */
    private Composite createHistoryArea(Composite parent) {
        var area = new Composite(parent, SWT.NONE);
        area.setLayout(GridLayoutBuilder.swtDefaults().numColumns(1).equalWidth(false).margins(10, 10).spacing(5, 9).extendedMargins(0, 0, 0, 0).create());
        // Three radios (global default, always, never), with the record checks indented under
        // "always". historyOptions must be loaded before this runs.
        Button defaultHistoryButton = new Button(area, SWT.RADIO);
        defaultHistoryButton.setLayoutData(GridDataBuilder.fillDefaults().span(2, 1).create());
        defaultHistoryButton.setText("Use the global default");
        Button alwaysEnableButton = new Button(area, SWT.RADIO);
        alwaysEnableButton.setLayoutData(GridDataBuilder.fillDefaults().create());
        alwaysEnableButton.setText("Always enable history for this connection");
        historyOptionsArea = new Composite(area, SWT.NONE);
        historyOptionsArea.setLayout(GridLayoutBuilder.fillDefaults().extendedMargins(20, 0, 0, 0).create());
        recordDeleteCheck = new Button(historyOptionsArea, SWT.CHECK);
        recordDeleteCheck.setText("Record document deletion");
        recordUpdateCheck = new Button(historyOptionsArea, SWT.CHECK);
        recordUpdateCheck.setText("Record document update");
        Button neverButton = new Button(area, SWT.RADIO);
        neverButton.setLayoutData(GridDataBuilder.fillDefaults().create());
        neverButton.setText("Never enable history for this connection");

        neverButton.addSelectionListener(new HistoryNeverListener(this, neverButton));
        defaultHistoryButton.addSelectionListener(new ResultsPanel(this, defaultHistoryButton));
        alwaysEnableButton.addSelectionListener(new HistoryEnableListener(this, alwaysEnableButton));
        recordDeleteCheck.addSelectionListener(new DocumentsViewHost(this));
        recordUpdateCheck.addSelectionListener(new RecordUpdateListener(this));
        // The record checks and their enabled state start from the loaded options.
        recordDeleteCheck.setSelection(historyOptions.isRecordDeletion());
        recordUpdateCheck.setSelection(historyOptions.isRecordUpdate());
        SwtUtils.setEnabledRecursively(historyOptionsArea, historyOptions.isAlwaysEnabled());
        // Only from here on do the Optionals hold buttons, which populateFields, collectFields and
        // canUseSaveOptions depend on.
        historyDefaultButton = Optional.of(defaultHistoryButton);
        historyEnableButton = Optional.of(alwaysEnableButton);
        historyDisableButton = Optional.of(neverButton);

        return area;
    }

    // saving is not allowed when history is always enabled but nothing is recorded
    private boolean canUseSaveOptions() {
        // Without a history tab there is nothing to check, and saving is allowed.
        if (historyEnableButton.isEmpty() || SwtUtils.anyNullOrDisposed(new Widget[0])
        ) {
            return true;
        }
        // With "always enable" selected, recording of deletions or updates must be on. For
        // example, "always enabled" with both off gives false, which makes isValid false and
        // disables Save.
        var canUseTruncateOptions = !historyEnableButton
                .map(Button::getSelection)
                .orElse(false) || historyOptions.isRecordDeletion() || historyOptions.isRecordUpdate();
        return canUseTruncateOptions;
    }

    /**
     * Creates the advanced section fields
     */
    private Composite createAdvancedArea(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        // Four columns per row: a label, a text field spanning two columns, and a help icon.
        container.setLayout(GridLayoutBuilder.swtDefaults().numColumns(4).equalWidth(false).margins(10, 10).spacing(5, 9).extendedMargins(0, 0, 0, 0).create());

        Label titleLabel = new Label(container, SWT.NONE);
        titleLabel.setFont(FontSettings.getFont(FontKey.DISMISSIBLE_DIALOG_TITLE_FONT, Display.getDefault()));
        titleLabel.setLayoutData(GridDataBuilder.fillDefaults().span(4, 1).create());
        titleLabel.setText("Advanced connection settings");

        createTimeoutFields(container);
        createRetryOptions(container);
        SwtUtils.addSeparator(container, new Point(4, 1), new Point(0, 5));
        createWriteConcernArea(container);
        SwtUtils.addSeparator(container, new Point(4, 1), new Point(0, 5));
        createPageSizeArea(container);

        return container;
    }

    private void createTimeoutFields(Composite container) {
        // Each timeout row is built by createLabeledText, so the values are read back as plain
        // text in collectFields.
        maxIdleTimeText = createLabeledText(container, "Max. connection idle time (in ms):",
                "Sets the maximum idle time (in milliseconds) for a connection. In some configurations, the connection could be dropped by a firewall or a load balancer. " +
                        "Using a value of 60000 ms (60 seconds) may ensure that the connection is kept open.\n\nThe default value is '0' and represents 'unlimited' idle time.\n\nProvided value of w can either be an integer or a string");
        AutomationIds.setId(maxIdleTimeText, "CM_ADVANCED_MAX_CONNECTION_IDLE_TIME");

        maxPoolSizeText = createLabeledText(container, "Max. connection pool size (0 for default):",
                "Sets the maximum connection pool size for a connection.");
        AutomationIds.setId(maxPoolSizeText, "CM_ADVANCED_MAX_CONNECTION_POOL_SIZE");

        serverSelectionTimeoutText = createLabeledText(container, "Server selection timeout (in ms):",
                "Sets the server selection timeout in milliseconds, which defines how long " + AppRuntime.getDisplayName() +" will wait for server selection to succeed before throwing an exception.\n\n" +
                        "Default is 30000. A value of 0 means that it will timeout immediately if no server is available. A negative value means to wait indefinitely.");
        AutomationIds.setId(serverSelectionTimeoutText, "CM_ADVANCED_SERVER_SELECTION_TIMEOUT");

        socketTimeoutText = createLabeledText(container, "Socket timeout (in ms):",
                "Sets the socket timeout in milliseconds. It is used for I/O socket read and write operations Socket.setSoTimeout(int)\n\n" +
                        AppRuntime.getDisplayName() + " default is 10 minutes (600 000 milliseconds).\n\nA value of 0 means no timeout.");

        AutomationIds.setId(socketTimeoutText, "CM_ADVANCED_SOCKET_TIMEOUT");

        connectTimeoutText = createLabeledText(container, "Connect timeout (in ms):",
                "Sets the connection timeout in milliseconds. A value of 0 means no timeout. It is used solely when establishing a new connection.\n\nDefault is 10000.");
        AutomationIds.setId(connectTimeoutText, "CM_ADVANCED_CONNECT_TIMEOUT");

        applicationNameText = createLabeledText(container, "Application name:",
                "Sets the application name property for this connection. A blank value means \"Acme Workbench\" will be used.");
    }

    /*
     * Helper method for creating labels and (associate text) inputs
     */
    private Text createLabeledText(Composite parent, String text, String hint) {
        Label label = new Label(parent, SWT.NONE);
        label.setText(text);
        Text input = (Text) WidgetFactory.TEXT.create(parent);
        // Takes two of the four columns, so the help icon lands in the last one.
        input.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1).create());
        SwtUtils.addHelpIcon(parent, hint);
        return input;
    }

    /**
     * Creates the retry writes and load balanced section fields
     */
    private void createRetryOptions(Composite container) {
        Composite writeComposite = new Composite(container, SWT.NONE);
        writeComposite.setLayout(GridLayoutBuilder.fillDefaults().equalWidth(false).numColumns(2).create());
        writeComposite.setLayoutData(GridDataBuilder.swtDefaults().span(4, 1).grab(true, false).create());

        // Each check sits in its own two-column composite next to a help icon.
        this.retryWritesCheck = new Button(writeComposite, SWT.CHECK);
        retryWritesCheck.setText("Enable Retry Writes ( --retryWrites )");

        SwtUtils.addHelpIcon(writeComposite, "Retryable writes allow MongoDB drivers to automatically retry certain write " +
                "operations a single time if they encounter network errors, or if they cannot find a healthy primary" +
                " in the replica sets or sharded cluster.");


        //Load balanced check
        Composite loadBalancedComposite = new Composite(container, SWT.NONE);
        loadBalancedComposite.setLayout(GridLayoutBuilder.fillDefaults().equalWidth(false).numColumns(2).create());
        loadBalancedComposite.setLayoutData(GridDataBuilder.swtDefaults().span(4, 1).grab(true, false).create());

        this.loadBalancedCheck = new Button(loadBalancedComposite, SWT.CHECK);
        loadBalancedCheck.setText("Enable Load Balanced ( --isLoadBalanced )");

        SwtUtils.addHelpIcon(loadBalancedComposite, "Load Balanced allow MongoDB drivers to use Load Balanced Option when applicable ");

    }

    /**
     * Creates the default result page size section fields
     */
    private void createPageSizeArea(Composite container) {
        Composite area = new Composite(container, SWT.NONE);
        area.setLayout(GridLayoutBuilder.fillDefaults().margins(0, 5).spacing(10, 9).numColumns(2).create());
        area.setLayoutData(GridDataBuilder.swtDefaults().span(4, 1).grab(true, false).create());
        Label title = new Label(area, SWT.NONE);
        title.setFont(FontSettings.getFont(FontKey.DISMISSIBLE_DIALOG_TITLE_FONT, Display.getDefault()));
        title.setLayoutData(GridDataBuilder.fillDefaults().span(2, 1).create());
        title.setText("Default results page size");
        Label description = new Label(area, SWT.NONE);
        description.setLayoutData(GridDataBuilder.fillDefaults().span(2, 1).create());
        description.setText("Initial page size when showing result documents:");
        // Two page-size radios, with the text field on the same row as the custom radio.
        useGlobalPageSizeCheck = new Button(area, SWT.RADIO);
        useGlobalPageSizeCheck.setLayoutData(GridDataBuilder.fillDefaults().span(2, 1).create());
        useGlobalPageSizeCheck.setText("Use global setting");
        useGlobalPageSizeCheck.addSelectionListener(new UseGlobalPageSizeListener(this));
        customPageSizeCheck = new Button(area, SWT.RADIO);
        customPageSizeCheck.setLayoutData(GridDataBuilder.fillDefaults().create());
        customPageSizeCheck.setText("Use the following value");
        customPageSizeCheck.addSelectionListener(new CustomPageSizeListener(this));
        pageSizeText = (Text) WidgetFactory.TEXT.create(area);
        // Indented 15 pixels from the custom radio.
        pageSizeText.setLayoutData(GridDataBuilder.fillDefaults().align(SWT.FILL, SWT.END).grab(true, false).indent(15, -1).create());
    }

    private void createWriteConcernArea(Composite container) {
        Label title = new Label(container, SWT.NONE);
        title.setFont(FontSettings.getFont(FontKey.DISMISSIBLE_DIALOG_TITLE_FONT, Display.getDefault()));
        title.setLayoutData(GridDataBuilder.swtDefaults().span(4, 1).create());
        title.setText("Write concern options");

        //W option
        new Label(container, SWT.NONE).setText("W:");
        // Filled with the fixed entries; collectFields also accepts other text as a number or a
        // tag name.
        wCombo = new Combo(container, 12);
        wCombo.setLayoutData(GridDataBuilder.swtDefaults().span(2, 1).create());
        populateWriteConcerns();

        SwtUtils.addHelpIcon(container, "Write concern describes the level of acknowledgment requested from MongoDB for" +
                " write operations to a standalone mongod or to replica sets or to sharded clusters.\n\n" +
                "The w option requests acknowledgment that the write operation has propagated to a specified number" +
                " of mongod instances or to mongod instances with specified tag.\n\n" +
                "Default value for w is null. Write operations that use this write concern will wait for " +
                "acknowledgement, using the default write concern configured on the server.");


        //wtimeout
        new Label(container, SWT.NONE).setText("Wtimeout (in ms):");
        wTimeoutText = (Text) WidgetFactory.TEXT.create(container);
        wTimeoutText.setLayoutData(GridDataBuilder.swtDefaults().span(2, 1).create());
        SwtUtils.addHelpIcon(container, "This option specifies a time limit, in milliseconds, for the write concern. " +
                "wtimeout is only applicable for w values greater than 1.");

        //journal
        Label label = new Label(container, SWT.NONE);
        label.setText("Journal:");
        journalCombo = (Combo) WidgetFactory.COMBO.create(container);
        journalCombo.setLayoutData(GridDataBuilder.swtDefaults().span(2, 1).create());
        SwtUtils.addHelpIcon(container, "The j option requests acknowledgment from MongoDB that the " +
                "write operation has been written to the on-disk journal.");
        // Entry 0, "select", stands for no journal setting, and both collectFields and
        // populateFields depend on this order.
        journalCombo.setItems(new String[]{"select", "true", "false"});
        journalCombo.select(0);
    }

    private void populateWriteConcerns() {

        // LinkedHashMap keeps insertion order, so "default" is the first combo item and the one
        // selected.
        writeConcernOptions = new LinkedHashMap<>();
        writeConcernOptions.put("default", WriteConcern.ACKNOWLEDGED);
        writeConcernOptions.put("majority", WriteConcern.MAJORITY);
        writeConcernOptions.put("0", WriteConcern.UNACKNOWLEDGED);
        writeConcernOptions.put("1", WriteConcern.W1);
        writeConcernOptions.put("2", WriteConcern.W2);
        writeConcernOptions.put("3", WriteConcern.W3);

        // The combo items are the map's keys in order.
        wCombo.setItems(writeConcernOptions.keySet().toArray(new String[0]));
        wCombo.select(0);
    }

    /*
        Enables or disables the save and test connection buttons,
        the save button only if the dialog is valid.
     */
    protected void setButtonsEnabled(boolean backgroundOpInProgress) {
        // Save is enabled only when the dialog is valid and the argument is true; Test Connection
        // follows the argument alone.
        Button okButton = getButton(IDialogConstants.OK_ID);
        if (!SwtUtils.isNullOrDisposed(okButton)) {
            okButton.setEnabled(isValid() && backgroundOpInProgress);
        }

        if (!SwtUtils.isNullOrDisposed(testConnectionButton)) {
            testConnectionButton.setEnabled(backgroundOpInProgress);
        }
    }

    /**
     * Sets the replica set member list in dialog using the supplied connection
     */
    public void setReplicaMembers(ReplicaSetInfo conn) {
        // A null info is ignored. Otherwise the live list is refilled in place and sorted, so the
        // viewer bound to it shows the discovered members.
        if (null != conn) {
            replicaSetMembers.clear();
            replicaSetMembers.addAll(conn.getMembers());
            Collections.sort(replicaSetMembers); // sort member list
            replicaSetMembersViewer.refresh(true);
        }
    }

    /**
     * Sets the replica set name in dialog using the supplied connection
     */
    public void setConnectionLabel(ReplicaSetInfo conn) {
        // Only the text field is updated; replicaSetName changes when collectFields reads it.
        if (conn != null && conn.getReplicaSetName() != null) {
            replicaSetNameText.setText(conn.getReplicaSetName());
        }
    }

    /**
     * Sets enabled/disabled state of all add/edit/remove controls for replica set members.
     */
    private void setMembersEnabled(boolean state) {
        // Enables or disables the member list and the add, remove and discover buttons, skipping
        // any that are not usable.
        if (SwtUtils.isUsable(replicaSetMembersViewer.getList())) {
            replicaSetMembersViewer.getList().setEnabled(state);
        }
        if (SwtUtils.isUsable(addReplicaMemberButton)) {
            addReplicaMemberButton.setEnabled(state);
        }
        if (SwtUtils.isUsable(removeReplicaMemberButton)) {
            removeReplicaMemberButton.setEnabled(state);
        }
        if (SwtUtils.isUsable(discoverReplicaMemberButton)) {
            discoverReplicaMemberButton.setEnabled(state);
        }
    }


    public void setDialogTitle(String title) {
        super.setDialogTitle(title);
    }

    /**
     * Shows Error with given message
     */
    protected void showError(Exception e) {
        // Shows the exception through the shared failure dialog.
        MessageDialogs.showFailure(getShell(), "Error", e);
    }

    /**
     * Sets the given supplier as a vetoer for saving this dialog.
     */
    public void setSaveGuard(Supplier saveGuard) {
        // okPressed casts the supplier's result to Boolean, so it must return a Boolean.
        this.saveGuard = saveGuard;
    }

    @Override
    public List<IMongoConfig> getFolders() {
        // Returns the live folder list that setFolderItems and assignFolder keep up to date.
        return this.folderItems;
    }
}
