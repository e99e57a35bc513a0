/*
 * Builds and caches a tree of centrally managed connections, and answers session and configuration
 * queries. loadConnections turns each configured account into a read-only folder node. Each of the
 * account's connection URIs becomes a child config, with any locally saved SSL and SSH overrides
 * applied. The finished tree is stored in a ConnectionCache. getConnections loads it lazily on
 * first use, while peekConnections and findConnection read only what is already cached. Session
 * queries and logout delegate to the SessionManager singleton, and settings go to
 * AccessManagerSettings and AccessSettings.
 */
package t3.access;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import org.apache.commons.math3.util.Pair;
import org.pmw.tinylog.Logger;

import t3.access.config.model.AccountInfo;
import t3.access.config.model.ConnectionInfo;
import t3.access.settings.AccessManagerSettings;
import t3.access.settings.AccessSettings;
import t3.common.auth.model.AuthToken;
import t3.common.user.info.CloudUserInfo;
import app.eldanex.gui.AppWindow;
import t3.eldanex.mongodb.app.Studio3TLauncher;
import app.utils.AppRuntime;
import app.utils.FeatureFlag;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionUriParser;
import t3.utils.swt.SwtUtils;

/**
 * Central access point for the access manager.
 * <p>
 * Responsibilities:
 * <ul>
 *   <li>Load the connections of the configured accounts</li>
 *   <li>Expose session information and logout</li>
 *   <li>Expose configuration (server URL)</li>
 * </ul>
 */
public final class AccessManager {

    /**
     * Created lazily by getInstance. If the constructor throws, this stays null, getInstance
     * returns null, and the next call tries again.
     */
    private static AccessManager instance;

    /**
     * Source of accounts and connection URIs.
     */
    private final ConfigStore config;
    /**
     * Cache of the last loaded connection tree.
     */
    private final ConnectionCache connections;

    private AccessManager() {
        connections = new ConnectionCache();
        config = new ConfigStore();
    }

    public static AccessManager getInstance() {
        if (instance == null) {
            try {
                instance = new AccessManager();
            } catch (Exception e) {
                Logger.error("Failed to create Access Manager", e);
            }
        }
        return instance;
    }

    /**
     * Builds the connection tree from the configured accounts and stores it in connections.
     */
    public void loadConnections() {
        // Accounts come back as a raw list, so each element is cast below.
        final List accounts = config.getAccounts();
        final ConnectionList tree = new ConnectionList();
        for (final Object acctObj : accounts) {
            final AccountInfo acct = (AccountInfo) acctObj;
            // A non-UUID account id throws IllegalArgumentException here, outside the
            // per-connection try. The whole load then stops and the previously cached tree stays
            // in place.
            final UUID accountUuid = UUID.fromString(acct.getId());
            // The account becomes a read-only folder whose id is the account UUID. Its children
            // later get that same UUID as their parent id.
            final ConnectionConfig root = newRootConnection(acct.getName(), accountUuid);
            final ConnectionNode node = new ConnectionNode(root);
            tree.add(node);
            for (final Object cinfoObj : acct.getConnections()) {
                final ConnectionInfo cinfo = (ConnectionInfo) cinfoObj;
                final String uri = config.getConnectionUri(cinfo.getId(), acct.getId());
                // If parsing or applying one connection fails, including for a non-UUID connection
                // id, the failure is logged and only that connection is skipped. The account
                // folder stays in the tree, possibly with no children.
                try {
                    final Pair<ConnectionConfig, ?> parsed = ConnectionUriParser.parseUri(uri);
                    // The account id travels as the label, and applyConnection turns it into the
                    // child's parent id.
                    final ConnectionDescriptor cc = ConnectionDescriptor.builder()
                            .withName(cinfo.getName())
                            .withLabel(acct.getId())
                            .withReadOnly(cinfo.isReadOnly())
                            .withEnabled(cinfo.isEnabled())
                            .withId(cinfo.getId())
                            .build();
                    final ConnectionConfig parsedCfg = parsed.getFirst();
                    final ConnectionConfig applied = applyConnection(parsedCfg, cc);
                    node.addChild(applied);
                } catch (Exception ex) {
                    Logger.error("Failed to parse connection URI for connection " + cinfo.getName(), ex);
                }
            }
        }
        // Replaces the cached tree and marks the cache loaded, even when there are no accounts and
        // the list is empty.
        connections.setTree(tree);
    }

    public ConnectionList getConnections() {
        // Loads only on the first call. After that the cached tree is returned until
        // loadConnections or setConnections runs again. The result is a new list sharing the
        // cached nodes, so adding to it leaves the cache alone, but editing a node changes the
        // cached one.
        if (!connections.isLoaded()) {
            loadConnections();
        }
        return connections.getTree();
    }

    public ConnectionList peekConnections() {
        // Never triggers loading, so before any load this returns a new empty list.
        return connections.getTree();
    }

    public void setConnections(ConnectionList newTree) {
        // Stores a copy of the list, so later additions by the caller do not reach the cache; the
        // nodes themselves are shared. A null argument throws NullPointerException inside copyOf.
        connections.setTree(ConnectionList.copyOf(newTree));
    }

    private ConnectionConfig newRootConnection(String accountName, UUID accountUuid) {
        final ConnectionConfig root = new ConnectionConfig();
        root.setId(accountUuid);
        root.setName(accountName);
        root.setFolder(true);
        root.setReadOnly(true);
        return root;
    }

    private ConnectionConfig applyConnection(ConnectionConfig connection, ConnectionDescriptor cc) {
        // The descriptor carries ids as strings, and a non-UUID id or label throws
        // IllegalArgumentException. loadConnections catches that for each connection.
        connection.setId(UUID.fromString(cc.getId()));
        connection.setName(cc.getName());
        connection.setFolder(false);
        connection.setParentId(UUID.fromString(cc.getLabel()));
        // The owning account marks the connection as centrally managed.
        connection.setOwnerId(connection.getParentId());
        connection.setReadOnly(cc.isReadOnly());
        connection.setManagedReadOnly(cc.isReadOnly());
        connection.setManagedEnabled(cc.isEnabled());
        // Overrides run after the managed fields are set, and only when a local override flag
        // exists for this connection id. Values parsed from the URI are then replaced by the saved
        // ones.
        SslSettings.INSTANCE.apply(connection);
        SshSettings.INSTANCE.apply(connection);
        return connection;
    }

    public boolean isAccessEnabled() {
        // True only with the feature flag on and either a configured server in
        // AccessManagerSettings or the enabled switch set in AccessSettings.
        return FeatureFlag.ACCESS_MANAGER.isEnabled() && (isConfigured() || AccessSettings.getInstance().isEnabled());
    }

    static Optional<ConnectionConfig> findInTree(final ConnectionList tree, final UUID connectionId) {
        if (tree == null || connectionId == null) {
            return Optional.empty();
        }
        // Flattens each node into its folder config followed by its children. Searching with an
        // account UUID therefore returns that account's folder, and the first match in list order
        // wins.
        return tree.getItems().stream()
                .flatMap(node -> Stream.concat(Stream.of(node.getConnection()), node.getChildren().stream()))
                .filter(connection -> connectionId.equals(connection.getId()))
                .findFirst();
    }

    public Optional<ConnectionConfig> findConnection(final UUID connectionId) {
        // Returns empty whenever access is disabled. It searches only the cached tree, so it finds
        // nothing before the first load.
        if (connectionId == null || !isAccessEnabled()) {
            return Optional.empty();
        }
        return findInTree(peekConnections(), connectionId);
    }

    public boolean hasConnection(UUID connectionId) {
        return findConnection(connectionId).isPresent();
    }

    public boolean isUsingCloudAccount() {
        return isAccessEnabled()
            && SessionManager.getInstance().getUserInfo() instanceof CloudUserInfo;
    }

    public void configure(boolean enabled, String url) {
        final AccessManagerSettings settings = AccessManagerSettings.getInstance();
        // The URL goes to both settings objects, but the enabled switch only to AccessSettings.
        // isConfigured reads AccessManagerSettings.
        settings.setServerUrl(url);

        AccessSettings.getInstance().setEnabled(enabled);
        AccessSettings.getInstance().setServerUrl(url);
    }

    public String getServerUrl() {
        return AccessManagerSettings.getInstance().getServerUrl();
    }

    public boolean isConfigured() {
        return AccessManagerSettings.getInstance().isConfigured();
    }

    public boolean hasSession() {
        // True only while a token is held that is unexpired and has an access token.
        return SessionManager.getInstance().isAuthenticated();
    }

    public AuthToken getToken() {
        return SessionManager.getInstance().getToken();
    }

    public String getUserId() {
        return SessionManager.getInstance().getUserId();
    }

    public String getSessionId() {
        return SessionManager.getInstance().getSessionId();
    }

    public Instant getExpiry() {
        return SessionManager.getInstance().getExpiry();
    }

    private UUID nameToUuid(final String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Clears the session and refreshes the application state on the UI thread.
     */
    public void logout() {
        // The session is cleared on the calling thread before the UI work is queued, so session
        // queries already report no session when the refresh runs.
        SessionManager.getInstance().clearSession();
        // On the UI thread the license state is refreshed first. Then the main window restarts if
        // one exists, and finally the login is shown if needed.
        SwtUtils.runOnUiThread(() -> {
            AppRuntime.refreshLicenseState();

            AppWindow appWindow = AppWindow.getInstance();
            if (appWindow != null) {
                appWindow.restartApp();
            }
            Studio3TLauncher.showLoginIfNeeded();
        });
    }
}
