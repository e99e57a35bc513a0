/*
 * Holds one saved MongoDB connection or folder entry as a plain mutable settings object: identity
 * and tree position, server topology, credentials, TLS, SSH and proxy, shell and tools choices,
 * driver options and display data. The copy constructor gives an editor a detached copy that keeps
 * the same id. commit later writes that copy back through the connection manager, but only when a
 * saved entry with that id exists. getHostList, getDescription and getDisplayName are recomputed
 * on every call from the current connection type and fields, so they always follow the latest
 * setter calls.
 */
package app.utils.connman;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

import com.google.common.base.Strings;
import com.mongodb.TagSet;
import com.mongodb.WriteConcern;

import t3.nodes.IMongoConfig;
import t3.utils.connman.hosts.Server;
import t3.utils.connman.mongodb.ProxyConfig;
import t3.utils.keybinding.ShortcutAction;
import t3.utils.proxy.DefaultProxy;
import t3.utils.proxy.ProxySettings;
import t3.utils.security.password.PasswordHolder;
import t3.utils.shell.ShellKind;
import t3.utils.shells.ShellSource;
import t3.utils.ssh.SshConfig;
import t3.utils.ssl.SslContext;
import t3.utils.tools.ToolsOption;
import t3.utils.tools.ToolsSettings;

/**
 * A saved MongoDB connection (or connection folder) as edited in the connection dialog: servers,
 * authentication, SSL, SSH, proxy, shell/tools options and driver options.
 */
public class ConnectionConfig implements IMongoConfig, ConnectionItem, t3.sharing.ShareableResource {

    /**
     * An Instant carries no time zone, so the formatter needs withZone before it can fill date and
     * time fields; it uses the JVM's default zone as read at class load, and the medium localized
     * style of the default locale.
     */
    private static final DateTimeFormatter LAST_USED_FORMAT =
            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withZone(ZoneId.systemDefault());

    /**
     * Each new instance gets a fresh random id, while the copy constructor keeps the source's id;
     * that shared id is what lets commit find and replace the saved entry.
     */
    private UUID id = UUID.randomUUID();
    private UUID parentId;
    private UUID ownerId;
    /**
     * Starts empty rather than null, and setName maps null back to empty, so getDisplayName's
     * empty check sees a non-null name after any setter call.
     */
    private String name = "";
    private boolean folder;
    private boolean temporary;
    private boolean readOnlyLock;
    private boolean managedReadOnly;
    /**
     * Defaults to true, so a connection counts as enabled until the access manager turns it off
     * through setManagedEnabled.
     */
    private boolean managedEnabled = true;
    private String uri;

    private ConnectionMode connectionMode = ConnectionMode.STANDARD;
    /**
     * The connection type decides which of standaloneServer, members, shardedHosts or dnsSeedlist
     * getHostList reads; the others keep their values but are ignored until the type changes.
     */
    private ConnectionType connectionType = ConnectionType.STANDALONE;
    private Server standaloneServer;
    /**
     * The setters store copies, but getMembers and getShardedHosts hand out these live lists, so
     * edits made through the getters change this config directly.
     */
    private List<Server> members = new ArrayList<>();
    private List<Server> shardedHosts = new ArrayList<>();
    private String dnsSeedlist = "";
    private String replicaSetName = "";
    private String dnsReplicaSetName = "";
    private String srvServiceName = "";
    private ReadPreferenceOption readPreference = ReadPreferenceOption.DEFAULT;
    private ReadPreferenceOption shardedReadPreference = ReadPreferenceOption.DEFAULT;
    private ReadPreferenceOption dnsReadPreference = ReadPreferenceOption.DEFAULT;
    private List<TagSet> readPreferenceTags = new ArrayList<>();

    /**
     * Null until set; nothing here derives a default mode from the user name, which isAuthEnabled
     * checks on its own.
     */
    private AuthMode authMode;
    private String user = "";
    private String authSource = "";
    /** Kept in memory only, never written to the connections file. */
    private transient PasswordHolder password = new PasswordHolder();
    private boolean usingSecrets;

    private boolean sslEnabled;
    private String tlsProtocol;
    private String rootCaPath;
    private String clientCertPath;
    private String clientKeyPath;
    private boolean useSystemTrustStore = true;
    private boolean allowInvalidHostnames;
    private boolean useClientCertPassword;
    /**
     * Transient like password, so it exists only in memory; the copy constructor clones it and
     * setKeyPassword stores a clone of the caller's array.
     */
    private transient PasswordHolder keyPassword = new PasswordHolder();
    private SslContext sslContext;
    private String sniHost;
    private String cipher;

    private SshConfig sshConfig;
    /**
     * Starts as the application default proxy; getProxySettings also falls back to a new default
     * when this is null.
     */
    private ProxySettings proxySettings = new DefaultProxy();

    private boolean useGlobalShellSettings = true;
    private ShellSource shellSource;
    private ShellKind shellSettings;
    private boolean shellAuthEnabled;
    private String shellUser;
    private Boolean shellAuthSource;
    private boolean shellUseSsl;
    private boolean useGlobalToolsSettings = true;
    private ToolsSettings toolsSettings;
    private ToolsOption primaryToolOption;
    private ToolsOption secondaryToolOption;

    /**
     * maxIdleTime and maxPoolSize start at zero, while the three timeouts below start at the fixed
     * defaults shown until the dialog sets other values.
     */
    private int maxIdleTime;
    private int maxPoolSize;
    private int serverSelectionTimeout = 30000;
    private int socketTimeout = 600000;
    private int connectTimeout = 10000;
    private String applicationName;
    private boolean retryWrites = true;
    private boolean loadBalanced;
    /**
     * Acknowledged writes unless the dialog chooses another write concern.
     */
    private WriteConcern writeConcern = WriteConcern.ACKNOWLEDGED;
    private boolean useGlobalPageSize = true;
    private int pageSize = 50;

    /**
     * Null means the connection has never been used, which getLastConnected turns into "Never".
     */
    private Instant lastUsed;
    private ShortcutAction shortcutAction;
    private HistoryOptions historyOptions = new HistoryOptions();
    /**
     * Final, so the copy constructor cannot replace this object and copies the colour value into
     * this instance's own ColorSettings instead.
     */
    private final ColorSettings colorSettings = new ColorSettings();

    public ConnectionConfig() {
    }

    /**
     * Copies every setting of the given connection; lists and secrets are copied, not shared.
     */
    public ConnectionConfig(ConnectionConfig other) {
        // The id is copied too, so the copy stands for the same saved connection; the editor
        // changes the copy and commit replaces the saved entry that has this id.
        id = other.id;
        parentId = other.parentId;
        ownerId = other.ownerId;
        name = other.name;
        folder = other.folder;
        temporary = other.temporary;
        readOnlyLock = other.readOnlyLock;
        managedReadOnly = other.managedReadOnly;
        managedEnabled = other.managedEnabled;
        uri = other.uri;
        connectionMode = other.connectionMode;
        connectionType = other.connectionType;
        // Server, SSL context, SSH config, proxy, tools settings and history options are assigned
        // by reference, so the copy shares those objects with the source; only the two server
        // lists, the tag list and the two password holders are new.
        standaloneServer = other.standaloneServer;
        members = new ArrayList<>(other.members);
        shardedHosts = new ArrayList<>(other.shardedHosts);
        dnsSeedlist = other.dnsSeedlist;
        replicaSetName = other.replicaSetName;
        dnsReplicaSetName = other.dnsReplicaSetName;
        srvServiceName = other.srvServiceName;
        readPreference = other.readPreference;
        shardedReadPreference = other.shardedReadPreference;
        dnsReadPreference = other.dnsReadPreference;
        readPreferenceTags = new ArrayList<>(other.readPreferenceTags);
        authMode = other.authMode;
        user = other.user;
        authSource = other.authSource;
        // copy builds a new holder with cloned characters, so clearing one config's password
        // leaves the other's intact.
        password = copy(other.password);
        usingSecrets = other.usingSecrets;
        sslEnabled = other.sslEnabled;
        tlsProtocol = other.tlsProtocol;
        rootCaPath = other.rootCaPath;
        clientCertPath = other.clientCertPath;
        clientKeyPath = other.clientKeyPath;
        useSystemTrustStore = other.useSystemTrustStore;
        allowInvalidHostnames = other.allowInvalidHostnames;
        useClientCertPassword = other.useClientCertPassword;
        keyPassword = copy(other.keyPassword);
        sslContext = other.sslContext;
        sniHost = other.sniHost;
        cipher = other.cipher;
        sshConfig = other.sshConfig;
        proxySettings = other.proxySettings;
        useGlobalShellSettings = other.useGlobalShellSettings;
        shellSource = other.shellSource;
        shellSettings = other.shellSettings;
        shellAuthEnabled = other.shellAuthEnabled;
        shellUser = other.shellUser;
        shellAuthSource = other.shellAuthSource;
        shellUseSsl = other.shellUseSsl;
        useGlobalToolsSettings = other.useGlobalToolsSettings;
        toolsSettings = other.toolsSettings;
        primaryToolOption = other.primaryToolOption;
        secondaryToolOption = other.secondaryToolOption;
        maxIdleTime = other.maxIdleTime;
        maxPoolSize = other.maxPoolSize;
        serverSelectionTimeout = other.serverSelectionTimeout;
        socketTimeout = other.socketTimeout;
        connectTimeout = other.connectTimeout;
        applicationName = other.applicationName;
        retryWrites = other.retryWrites;
        loadBalanced = other.loadBalanced;
        writeConcern = other.writeConcern;
        useGlobalPageSize = other.useGlobalPageSize;
        pageSize = other.pageSize;
        lastUsed = other.lastUsed;
        shortcutAction = other.shortcutAction;
        historyOptions = other.historyOptions;
        // Only the RGB value crosses over; both configs keep their own ColorSettings instance.
        colorSettings.rgb = other.colorSettings.rgb;
    }

    private static PasswordHolder copy(PasswordHolder holder) {
        // A null or unset holder becomes a new empty holder, so a copy never ends up with a null
        // password; otherwise the characters handed to map are cloned into a new holder, giving
        // each config its own array.
        if (holder == null || !holder.isSet()) {
            return new PasswordHolder();
        }
        return new PasswordHolder(holder.map(chars -> chars.clone()));
    }

    // ---------------------------------------------------------------- identity and tree position

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public UUID getParentId() {
        return parentId;
    }

    public void setParentId(UUID parentId) {
        this.parentId = parentId;
    }

    public UUID getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(UUID ownerId) {
        this.ownerId = ownerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    /**
     * A temporary connection was opened without being saved (for example straight from a URI).
     */
    public boolean isTemporary() {
        return temporary;
    }

    public void setTemporary(boolean temporary) {
        this.temporary = temporary;
    }

    @Override
    public UUID getConfigId() {
        // The IMongoConfig identity is the same id and parent id that getId and getParentId
        // return, so tree lookups and config lookups agree.
        return id;
    }

    @Override
    public UUID getParentConfigId() {
        return parentId;
    }

    /**
     * The entry shown in folder lists; a connection config is its own entry.
     */
    public IMongoConfig toConfig() {
        return this;
    }

    // ---------------------------------------------------------------- read-only

    /**
     * True when writes through this connection are blocked, by the user's lock or by the access
     * manager.
     */
    public boolean isReadOnly() {
        // Either flag alone is enough; clearing the user's lock with setReadOnly(false) leaves a
        // managed read-only connection still read-only.
        return readOnlyLock || managedReadOnly;
    }

    public void setReadOnly(boolean readOnly) {
        // Touches only the user's lock, exactly like setReadOnlyLock; the managed flag changes
        // only through setManagedReadOnly.
        this.readOnlyLock = readOnly;
    }

    public boolean isReadOnlyLock() {
        return readOnlyLock;
    }

    public void setReadOnlyLock(boolean readOnlyLock) {
        this.readOnlyLock = readOnlyLock;
    }

    /** True when the access manager makes this connection read-only. */
    public boolean isManagedReadOnly() {
        return managedReadOnly;
    }

    public void setManagedReadOnly(boolean managedReadOnly) {
        this.managedReadOnly = managedReadOnly;
    }

    public boolean isManagedEnabled() {
        return managedEnabled;
    }

    public void setManagedEnabled(boolean managedEnabled) {
        this.managedEnabled = managedEnabled;
    }

    // ---------------------------------------------------------------- servers

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public ConnectionMode getConnectionMode() {
        return connectionMode;
    }

    public void setConnectionMode(ConnectionMode connectionMode) {
        this.connectionMode = connectionMode;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public Server getStandaloneServer() {
        // Without a server of its own a standalone connection goes to the default address.
        return standaloneServer == null ? new Server("localhost", 27017) : standaloneServer;
    }

    public void setStandaloneServer(Server standaloneServer) {
        this.standaloneServer = standaloneServer;
    }

    public List<Server> getMembers() {
        return members;
    }

    public void setReplicaSetMembers(List<Server> members) {
        // Copies the list so later changes to the caller's list do not leak in; null becomes an
        // empty list, which keeps members non-null for getHostList and sanitize.
        this.members = members == null ? new ArrayList<>() : new ArrayList<>(members);
    }

    public List<Server> getShardedHosts() {
        return shardedHosts;
    }

    public void setShardedHosts(List<Server> shardedHosts) {
        // Same copy-and-default rule as setReplicaSetMembers.
        this.shardedHosts = shardedHosts == null ? new ArrayList<>() : new ArrayList<>(shardedHosts);
    }

    public String getDnsSeedlist() {
        return dnsSeedlist;
    }

    public void setDnsSeedlist(String dnsSeedlist) {
        // nullToEmpty keeps the seedlist and name fields non-null after any setter call.
        this.dnsSeedlist = Strings.nullToEmpty(dnsSeedlist);
    }

    public String getReplicaSetName() {
        return replicaSetName;
    }

    public void setReplicaSetName(String replicaSetName) {
        this.replicaSetName = Strings.nullToEmpty(replicaSetName);
    }

    public String getDnsReplicaSetName() {
        return dnsReplicaSetName;
    }

    public void setDnsReplicaSetName(String dnsReplicaSetName) {
        this.dnsReplicaSetName = Strings.nullToEmpty(dnsReplicaSetName);
    }

    public String getSrvServiceName() {
        return srvServiceName;
    }

    public void setSrvServiceName(String srvServiceName) {
        this.srvServiceName = Strings.nullToEmpty(srvServiceName);
    }

    public ReadPreferenceOption getReadPreference() {
        return readPreference;
    }

    public void setReadPreference(ReadPreferenceOption readPreference) {
        this.readPreference = readPreference;
    }

    public ReadPreferenceOption getShardedReadPreference() {
        return shardedReadPreference;
    }

    public void setShardedReadPreference(ReadPreferenceOption shardedReadPreference) {
        this.shardedReadPreference = shardedReadPreference;
    }

    public ReadPreferenceOption getDnsReadPreference() {
        return dnsReadPreference;
    }

    public void setDnsReadPreference(ReadPreferenceOption dnsReadPreference) {
        this.dnsReadPreference = dnsReadPreference;
    }

    public List<TagSet> getReadPreferenceTags() {
        return readPreferenceTags;
    }

    public void setReadPreferenceTags(List<TagSet> tags) {
        // Copied like the server lists; sanitize later removes null and empty tag sets from this
        // copy.
        this.readPreferenceTags = tags == null ? new ArrayList<>() : new ArrayList<>(tags);
    }

    /**
     * The servers of the current connection type, as "host:port" strings (the SRV host for a DNS
     * seedlist).
     */
    public List<String> getHostList() {
        // A null connection type is handled as standalone. Replica set members and sharded hosts
        // go through hostPort, so members a:27017 and b:27018 give ["a:27017", "b:27018"]. A DNS
        // seedlist yields the seedlist text itself as the only entry. An empty seedlist or a
        // missing standalone server yields an empty list, and the List.of results cannot be
        // modified.
        ConnectionType type = connectionType == null ? ConnectionType.STANDALONE : connectionType;
        switch (type) {
            case REPLICA_SET:
                return members.stream().map(ConnectionConfig::hostPort).collect(Collectors.toList());
            case SHARDED_CLUSTER:
                return shardedHosts.stream().map(ConnectionConfig::hostPort).collect(Collectors.toList());
            case DNS_SEEDLIST:
                return Strings.isNullOrEmpty(dnsSeedlist) ? List.of() : List.of(dnsSeedlist);
            default:
                return standaloneServer == null ? List.of() : List.of(hostPort(standaloneServer));
        }
    }

    static String hostPort(Server server) {
        // Host and port are joined with a colon, so host h and port 27018 give "h:27018"; server
        // must be non-null, which is why sanitize removes null list entries.
        return server.getHost() + ":" + server.getPort();
    }

    /**
     * A one-line summary of where this connection goes, e.g. "localhost:27017".
     */
    public String getDescription() {
        // Folders have no address, so their description is empty and getDisplayName falls back to
        // the name alone.
        if (folder) {
            return "";
        }
        List<String> hosts = getHostList();
        // When the current type yields no hosts, for example standalone without a saved server,
        // the URI is shown instead, or empty text when there is no URI.
        if (hosts.isEmpty()) {
            return Strings.nullToEmpty(uri);
        }
        String prefix = connectionType == ConnectionType.DNS_SEEDLIST ? "mongodb+srv://" : "";
        return prefix + String.join(",", hosts);
    }

    // ---------------------------------------------------------------- authentication

    public AuthMode getAuthMode() {
        return authMode;
    }

    public void setAuthMode(AuthMode authMode) {
        this.authMode = authMode;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = Strings.nullToEmpty(user);
    }

    public String getAuthSource() {
        return authSource;
    }

    public void setAuthSource(String authSource) {
        this.authSource = Strings.nullToEmpty(authSource);
    }

    /**
     * Authentication is in use when a user name is set.
     */
    public boolean isAuthEnabled() {
        return !Strings.isNullOrEmpty(user);
    }

    public boolean hasPassword() {
        // A null holder and an unset holder both count as no password, and getPassword relies on
        // this to return empty text.
        return password != null && password.isSet();
    }

    public PasswordHolder getPasswordSecret() {
        // Returns the live holder rather than a copy, so changes made through it affect this
        // config.
        return password;
    }

    public String getPassword() {
        // Builds a new String from the held characters on each call; unset gives "".
        return hasPassword() ? password.map(String::new) : "";
    }

    /**
     * Stores a copy of the password. With clearSource the caller's array is blanked afterwards.
     */
    public void setPassword(char[] chars, boolean usingSecrets, boolean clearSource) {
        // The array is cloned before the optional blanking below, so filling the caller's array
        // with spaces leaves the stored copy intact; null or empty input stores an unset holder,
        // making hasPassword false. usingSecrets is replaced on every call.
        this.password = chars == null || chars.length == 0 ? new PasswordHolder() : new PasswordHolder(chars.clone());
        this.usingSecrets = usingSecrets;
        if (clearSource && chars != null) {
            Arrays.fill(chars, ' ');
        }
    }

    public boolean isUsingSecrets() {
        return usingSecrets;
    }

    public void setUsingSecrets(boolean usingSecrets) {
        this.usingSecrets = usingSecrets;
    }

    // ---------------------------------------------------------------- SSL

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public String getTlsProtocol() {
        return tlsProtocol;
    }

    public void setTlsProtocol(String tlsProtocol) {
        this.tlsProtocol = tlsProtocol;
    }

    /**
     * The TLS version chosen for this connection, or null for the default.
     */
    public ProxyConfig getProxyConfig() {
        // fromProtocol is called only when a protocol is set; a null or empty protocol returns
        // null.
        return Strings.isNullOrEmpty(tlsProtocol) ? null : ProxyConfig.fromProtocol(tlsProtocol);
    }

    public String getRootCaPath() {
        return rootCaPath;
    }

    public void setRootCaPath(String rootCaPath) {
        this.rootCaPath = rootCaPath;
    }

    public String getClientCertPath() {
        return clientCertPath;
    }

    public void setClientCertPath(String clientCertPath) {
        this.clientCertPath = clientCertPath;
    }

    public String getClientKeyPath() {
        return clientKeyPath;
    }

    public void setClientKeyPath(String clientKeyPath) {
        this.clientKeyPath = clientKeyPath;
    }

    public boolean isUseSystemTrustStore() {
        return useSystemTrustStore;
    }

    public void setUseSystemTrustStore(boolean useSystemTrustStore) {
        this.useSystemTrustStore = useSystemTrustStore;
    }

    public boolean isAllowInvalidHostnames() {
        return allowInvalidHostnames;
    }

    public void setAllowInvalidHostnames(boolean allowInvalidHostnames) {
        this.allowInvalidHostnames = allowInvalidHostnames;
    }

    public boolean isUseClientCertPassword() {
        return useClientCertPassword;
    }

    public void setUseClientCertPassword(boolean useClientCertPassword) {
        this.useClientCertPassword = useClientCertPassword;
    }

    public PasswordHolder getKeyPassword() {
        return keyPassword;
    }

    /**
     * Stores a copy of the client key password. With clearSource the caller's array is blanked.
     */
    public void setKeyPassword(char[] chars, boolean usingPassword, boolean clearSource) {
        // Same clone-then-blank order as setPassword; useClientCertPassword is overwritten with
        // usingPassword even when the array is empty.
        this.keyPassword = chars == null || chars.length == 0 ? new PasswordHolder() : new PasswordHolder(chars.clone());
        this.useClientCertPassword = usingPassword;
        if (clearSource && chars != null) {
            Arrays.fill(chars, ' ');
        }
    }

    public void setSslClientCertPassword(PasswordHolder holder, boolean usingPassword) {
        // Unlike setKeyPassword, the holder is stored as given rather than cloned, so caller and
        // config share it; the flag turns on only when the holder actually holds a password, so
        // usingPassword true with an unset holder still leaves it false.
        this.keyPassword = holder == null ? new PasswordHolder() : holder;
        this.useClientCertPassword = usingPassword && this.keyPassword.isSet();
    }

    /**
     * The key the client certificate password is stored under in the password store.
     */
    public String getCertKey() {
        // Built from the config id, so a copy made with the copy constructor finds the same stored
        // password; a null id gives an empty key.
        return id == null ? "" : id.toString();
    }

    public SslContext getSslContext() {
        return sslContext;
    }

    public void setSslContext(SslContext sslContext) {
        this.sslContext = sslContext;
    }

    public String getSniHost() {
        return sniHost;
    }

    public void setSniHost(String sniHost) {
        this.sniHost = sniHost;
    }

    /**
     * The TLS cipher suites allowed (comma separated), or null/"" for the JVM's defaults.
     */
    public String getCipher() {
        return cipher;
    }

    public void setCipher(String cipher) {
        this.cipher = cipher;
    }

    // ---------------------------------------------------------------- SSH and proxy

    public SshConfig getSshSettings() {
        return sshConfig;
    }

    public void setSshConfig(SshConfig sshConfig) {
        this.sshConfig = sshConfig;
    }

    @Override
    public ProxySettings getProxySettings() {
        // Configs read from older files may lack the field; they use the application default.
        return proxySettings == null ? new DefaultProxy() : proxySettings;
    }

    @Override
    public String getUserName() {
        // The user name reported through the interface is the authentication user, the same value
        // as getUser.
        return user;
    }

    @Override
    public String getSshUserName() {
        // Empty when no SSH config is set; otherwise whatever user name the SSH config reports.
        return sshConfig == null ? "" : sshConfig.getUsername();
    }

    public void setProxySettings(ProxySettings proxySettings) {
        this.proxySettings = proxySettings;
    }

    // ---------------------------------------------------------------- shell and tools

    public boolean isUseGlobalShellSettings() {
        return useGlobalShellSettings;
    }

    public void setUseGlobalShellSettings(boolean useGlobalShellSettings) {
        this.useGlobalShellSettings = useGlobalShellSettings;
    }

    public ShellSource getShellSource() {
        return shellSource;
    }

    public void setShellSource(ShellSource shellSource) {
        this.shellSource = shellSource;
    }

    public ShellKind getShellSettings() {
        return shellSettings;
    }

    public void setShellSettings(ShellKind shellSettings) {
        this.shellSettings = shellSettings;
    }

    public boolean isShellAuthEnabled() {
        return shellAuthEnabled;
    }

    public void setShellAuthEnabled(boolean shellAuthEnabled) {
        this.shellAuthEnabled = shellAuthEnabled;
    }

    public String getShellUser() {
        return shellUser;
    }

    public void setShellUser(String shellUser) {
        this.shellUser = shellUser;
    }

    public Boolean getShellAuthSource() {
        return shellAuthSource;
    }

    public void setShellAuthSource(Boolean shellAuthSource) {
        this.shellAuthSource = shellAuthSource;
    }

    public boolean isShellUseSsl() {
        return shellUseSsl;
    }

    public void setShellUseSsl(boolean shellUseSsl) {
        this.shellUseSsl = shellUseSsl;
    }

    public boolean isUseGlobalToolsSettings() {
        return useGlobalToolsSettings;
    }

    public void setUseGlobalToolsSettings(boolean useGlobalToolsSettings) {
        this.useGlobalToolsSettings = useGlobalToolsSettings;
    }

    public ToolsSettings getToolsSettings() {
        return toolsSettings;
    }

    public void setToolsSettings(ToolsSettings toolsSettings) {
        this.toolsSettings = toolsSettings;
    }

    public ToolsOption getPrimaryToolOption() {
        return primaryToolOption;
    }

    public void setPrimaryToolOption(ToolsOption primaryToolOption) {
        this.primaryToolOption = primaryToolOption;
    }

    public ToolsOption getSecondaryToolOption() {
        return secondaryToolOption;
    }

    public void setSecondaryToolOption(ToolsOption secondaryToolOption) {
        this.secondaryToolOption = secondaryToolOption;
    }

    // ---------------------------------------------------------------- driver options

    public int getMaxIdleTime() {
        return maxIdleTime;
    }

    public void setMaxIdleTime(int maxIdleTime) {
        this.maxIdleTime = maxIdleTime;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    public int getServerSelectionTimeout() {
        return serverSelectionTimeout;
    }

    public void setServerSelectionTimeout(int serverSelectionTimeout) {
        this.serverSelectionTimeout = serverSelectionTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public String getApplicationName() {
        // Null becomes empty on read, though the field itself can stay null.
        return applicationName == null ? "" : applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public boolean isRetryWrites() {
        return retryWrites;
    }

    public void setRetryWrites(boolean retryWrites) {
        this.retryWrites = retryWrites;
    }

    public boolean isLoadBalanced() {
        return loadBalanced;
    }

    public void setLoadBalanced(boolean loadBalanced) {
        this.loadBalanced = loadBalanced;
    }

    public WriteConcern getWriteConcern() {
        return writeConcern;
    }

    public void setWriteConcern(WriteConcern writeConcern) {
        this.writeConcern = writeConcern;
    }

    public boolean isUseGlobalPageSize() {
        return useGlobalPageSize;
    }

    public void setUseGlobalPageSize(boolean useGlobalPageSize) {
        this.useGlobalPageSize = useGlobalPageSize;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    // ---------------------------------------------------------------- display and history

    public Instant getLastUsed() {
        return lastUsed;
    }

    public void setLastUsed(Instant lastUsed) {
        this.lastUsed = lastUsed;
    }

    /**
     * When the connection was last used, formatted for display; "Never" if it was not.
     */
    public String getLastConnected() {
        // Goes through LAST_USED_FORMAT, so the text follows the JVM's zone and default locale.
        return lastUsed == null ? "Never" : LAST_USED_FORMAT.format(lastUsed);
    }

    public ShortcutAction getShortcutAction() {
        return shortcutAction;
    }

    public void setShortcutAction(ShortcutAction shortcutAction) {
        this.shortcutAction = shortcutAction;
    }

    public HistoryOptions getHistoryOptions() {
        // A missing value yields a fresh default that is not stored, so changes to it are lost
        // unless passed to setHistoryOptions.
        return historyOptions == null ? new HistoryOptions() : historyOptions;
    }

    public void setHistoryOptions(HistoryOptions historyOptions) {
        this.historyOptions = historyOptions;
    }

    public ColorSettings getColorSettings() {
        return colorSettings;
    }

    public String getDisplayName() {
        return getDisplayName(false);
    }

    /**
     * The name, or the server address when the connection has no name; with withAddress the
     * address is appended in brackets.
     */
    public String getDisplayName(boolean withAddress) {
        // The description is computed first because an unnamed connection shows only its address.
        // No name with host a:1 gives "a:1"; name "Prod" with withAddress gives "Prod (a:1)". A
        // folder, or a connection with neither hosts nor URI, has an empty description, so only
        // the name is shown even with withAddress.
        String description = getDescription();
        if (Strings.isNullOrEmpty(name)) {
            return description;
        }
        return withAddress && !description.isEmpty() ? name + " (" + description + ")" : name;
    }

    /**
     * Trims names and addresses and drops empty read preference tags, e.g. after a URI import.
     */
    public void sanitize() {
        // strip removes leading and trailing whitespace, and nullToEmpty turns a null field into
        // empty text before stripping.
        name = Strings.nullToEmpty(name).strip();
        dnsSeedlist = Strings.nullToEmpty(dnsSeedlist).strip();
        replicaSetName = Strings.nullToEmpty(replicaSetName).strip();
        dnsReplicaSetName = Strings.nullToEmpty(dnsReplicaSetName).strip();
        srvServiceName = Strings.nullToEmpty(srvServiceName).strip();
        user = Strings.nullToEmpty(user).strip();
        authSource = Strings.nullToEmpty(authSource).strip();
        // A tag set whose iterator yields nothing counts as empty, so only sets holding at least
        // one tag stay; null entries are removed as well.
        readPreferenceTags.removeIf(tags -> tags == null || !tags.iterator().hasNext());
        // Null servers are removed so that hostPort, called from getHostList, never receives null.
        members.removeIf(java.util.Objects::isNull);
        shardedHosts.removeIf(java.util.Objects::isNull);
    }

    /**
     * Makes the changes on this config the saved state: replaces the saved connection with the
     * same id, if there is one. Configs that are not saved (e.g. access-managed) stay in memory.
     */
    public void commit() {
        // getConnection(id) is the only presence test, and save receives this very object; for an
        // id the manager does not hold, the call has no effect.
        ConnectionManager manager = ConnectionManager.getInstance();
        if (manager.getConnection(id) != null) {
            manager.save(this);
        }
    }

    /**
     * Describes the connection for the log, without secrets.
     */
    public String toLogString() {
        // Hosts come from getHostList and readOnly from isReadOnly, so the line reflects the
        // current connection type and both read-only flags; the password holders are not included.
        return "ConnectionConfig[id=" + id + ", name=" + name + ", folder=" + folder + ", parent=" + parentId
                + ", type=" + connectionType + ", hosts=" + getHostList() + ", user=" + user
                + ", authMode=" + authMode + ", ssl=" + sslEnabled + ", readOnly=" + isReadOnly() + "]";
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    /**
     * The colour a connection is marked with in the UI; null when it has none.
     */
    public static class ColorSettings {
        /**
         * Only the RGB value is kept, not an SWT Color object.
         */
        private RGB rgb;

        public Color getColor() {
            // A new Color is created from the stored RGB on every call.
            return rgb == null ? null : new Color(rgb);
        }

        public void setColor(Color color) {
            // Stores the colour's RGB value; passing null clears the colour.
            this.rgb = color == null ? null : color.getRGB();
        }

        public Color toSwt() {
            // Same result as getColor, including a new instance on each call.
            return getColor();
        }

        /**
         * The color as RGB, or null when none is set.
         */
        public RGB toRgb() {
            return rgb;
        }
    }
}
