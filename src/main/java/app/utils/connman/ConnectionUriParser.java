/*
 * Turns a connection string into a fresh ConnectionConfig in stages. The query options are read by
 * hand first, so the two app-only options can be taken out before the driver's ConnectionString
 * parses the rest. The driver's result then fills the topology and hosts, the credentials, TLS,
 * and the timeout and pool options in turn, while the full stripped text is kept as the config's
 * uri. The folder option becomes a list of folder names, given to the PrivateKeyStoreListener in
 * the second slot of the returned pair. Text the driver rejects throws out of parseUri.
 */
package app.utils.connman;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.math3.util.Pair;

import com.google.common.base.Strings;
import com.mongodb.ConnectionString;
import com.mongodb.MongoCredential;
import com.mongodb.ReadPreference;
import com.mongodb.TaggableReadPreference;

import t3.utils.connman.hosts.Server;

/**
 * Reads a mongodb:// or mongodb+srv:// connection string into a new ConnectionConfig (the inverse of
 * ExportUriDialog.toUri). Besides the driver's options it reads {@code connectionName} (the name of the
 * connection) and {@code connectionFolder} (its folder path, folders separated by '/'), which it removes
 * before the driver sees the string; the folder path is the second value of the result.
 */
public final class ConnectionUriParser {

    static final String NAME_OPTION = "connectionName";
    static final String FOLDER_OPTION = "connectionFolder";

    private ConnectionUriParser() {
    }

    /**
     * @throws IllegalArgumentException when the text is not a valid connection string
     */
    public static Pair<ConnectionConfig, PrivateKeyStoreListener> parseUri(String uri) {
        if (Strings.isNullOrEmpty(uri)) {
            throw new IllegalArgumentException("The connection string is empty.");
        }
        String text = uri.strip();
        Map<String, String> options = readOptions(text);
        // readOptions lower-cases keys, so the constants are lower-cased too. Example:
        // "ConnectionName=Prod" and "connectionname=Prod" both give the name "Prod".
        String name = options.remove(NAME_OPTION.toLowerCase(Locale.ROOT));
        String folder = options.remove(FOLDER_OPTION.toLowerCase(Locale.ROOT));
        // The driver only sees the string without these two options, so it never meets keys it
        // does not know.
        ConnectionString cs = new ConnectionString(withoutOwnOptions(text));

        ConnectionConfig config = new ConnectionConfig();
        config.setName(name == null ? "" : name);
        // The stripped text, still holding the app's own options, is kept as uri.
        config.setUri(text);
        applyHosts(config, cs);
        applyAuth(config, cs);
        applyTls(config, cs, options);
        applyDriverOptions(config, cs);
        return new Pair<>(config, new PrivateKeyStoreListener(folderPath(folder)));
    }

    private static void applyHosts(ConnectionConfig config, ConnectionString cs) {
        List<Server> servers = new ArrayList<>();
        for (String host : cs.getHosts()) {
            servers.add(toServer(host));
        }
        ReadPreferenceOption readPreference = readPreference(cs.getReadPreference());
        if (cs.isSrvProtocol()) {
            config.setConnectionType(ConnectionType.DNS_SEEDLIST);
            // An srv string carries one host name, taken as the first in the list.
            config.setDnsSeedlist(cs.getHosts().get(0));
            config.setDnsReplicaSetName(cs.getRequiredReplicaSetName());
            config.setDnsReadPreference(readPreference);
        } else if (cs.getRequiredReplicaSetName() != null) {
            config.setConnectionType(ConnectionType.REPLICA_SET);
            config.setReplicaSetName(cs.getRequiredReplicaSetName());
            config.setReplicaSetMembers(servers);
            config.setReadPreference(readPreference);
        } else if (servers.size() > 1 || Boolean.TRUE.equals(cs.isLoadBalanced())) {
            config.setConnectionType(ConnectionType.SHARDED_CLUSTER);
            config.setShardedHosts(servers);
            config.setShardedReadPreference(readPreference);
            config.setLoadBalanced(Boolean.TRUE.equals(cs.isLoadBalanced()));
        } else {
            config.setConnectionType(ConnectionType.STANDALONE);
            config.setStandaloneServer(servers.get(0));
        }
        // Tag sets are copied only when the driver's preference carries tags, whatever the
        // topology.
        if (cs.getReadPreference() instanceof TaggableReadPreference taggable) {
            config.setReadPreferenceTags(new ArrayList<>(taggable.getTagSetList()));
        }
    }

    private static Server toServer(String host) {
        String h = host;
        int port = Server.DEFAULT_PORT;
        // Example: in "[::1]:27018" the last ':' lies after ']', giving port 27018 and, once the
        // brackets are dropped, host "::1". "[::1]" alone keeps Server.DEFAULT_PORT because its
        // last ':' lies before ']'. "db1" has no colon and also gets DEFAULT_PORT.
        int colon = h.lastIndexOf(':');
        if (colon > 0 && colon > h.lastIndexOf(']')) {
            port = Integer.parseInt(h.substring(colon + 1));
            h = h.substring(0, colon);
        }
        if (h.startsWith("[") && h.endsWith("]")) {
            h = h.substring(1, h.length() - 1);
        }
        return new Server(h, port);
    }

    private static void applyAuth(ConnectionConfig config, ConnectionString cs) {
        MongoCredential credential = cs.getCredential();
        if (credential == null) {
            config.setAuthMode(AuthMode.NONE);
            return;
        }
        config.setAuthMode(authMode(credential.getMechanism()));
        config.setUser(credential.getUserName());
        config.setAuthSource(credential.getSource());
        char[] password = credential.getPassword();
        if (password != null) {
            // A password is only set when the string contains one.
            config.setPassword(password, false, true);
        }
    }

    private static AuthMode authMode(String mechanism) {
        // No mechanism in the string means BASIC. Otherwise the AuthMode whose getMechanism
        // matches, ignoring case, is chosen, and an unknown mechanism also falls back to BASIC.
        if (mechanism == null) {
            return AuthMode.BASIC;
        }
        return Arrays.stream(AuthMode.values())
                .filter(mode -> mechanism.equalsIgnoreCase(mode.getMechanism()))
                .findFirst().orElse(AuthMode.BASIC);
    }

    private static void applyTls(ConnectionConfig config, ConnectionString cs, Map<String, String> options) {
        // TLS flags that the string leaves unset count as false.
        config.setSslEnabled(Boolean.TRUE.equals(cs.getSslEnabled()));
        config.setAllowInvalidHostnames(Boolean.TRUE.equals(cs.getSslInvalidHostnameAllowed()));
        // These file paths come from the hand-read options under lower-cased keys. A CA file also
        // switches off the system trust store.
        String caFile = options.get("tlscafile");
        if (caFile != null) {
            config.setRootCaPath(caFile);
            config.setUseSystemTrustStore(false);
        }
        String certFile = options.get("tlscertificatekeyfile");
        if (certFile != null) {
            config.setClientCertPath(certFile);
        }
    }

    private static void applyDriverOptions(ConnectionConfig config, ConnectionString cs) {
        // Only options present in the string overwrite the config's values; absent ones leave them
        // as they were.
        if (cs.getConnectTimeout() != null) {
            config.setConnectTimeout(cs.getConnectTimeout());
        }
        if (cs.getSocketTimeout() != null) {
            config.setSocketTimeout(cs.getSocketTimeout());
        }
        if (cs.getServerSelectionTimeout() != null) {
            config.setServerSelectionTimeout(cs.getServerSelectionTimeout());
        }
        if (cs.getMaxConnectionIdleTime() != null) {
            config.setMaxIdleTime(cs.getMaxConnectionIdleTime());
        }
        if (cs.getMaxConnectionPoolSize() != null) {
            config.setMaxPoolSize(cs.getMaxConnectionPoolSize());
        }
        if (cs.getRetryWritesValue() != null) {
            config.setRetryWrites(cs.getRetryWritesValue());
        }
        if (cs.getWriteConcern() != null) {
            config.setWriteConcern(cs.getWriteConcern());
        }
        if (cs.getApplicationName() != null) {
            config.setApplicationName(cs.getApplicationName());
        }
    }

    private static ReadPreferenceOption readPreference(ReadPreference preference) {
        if (preference == null) {
            return ReadPreferenceOption.DEFAULT;
        }
        // Example: "primaryPreferred" becomes "primary_Preferred" and then "PRIMARY_PREFERRED". A
        // name with no matching enum constant, like a null preference, gives DEFAULT.
        String name = preference.getName().replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase(Locale.ROOT);
        try {
            return ReadPreferenceOption.valueOf(name);
        } catch (IllegalArgumentException e) {
            return ReadPreferenceOption.DEFAULT;
        }
    }

    /**
     * The query options of the string, keys in lower case, values URL-decoded.
     */
    private static Map<String, String> readOptions(String uri) {
        Map<String, String> options = new LinkedHashMap<>();
        // No '?' means no options. Parts are split on '&' or ';'. A part without '=', or starting
        // with '=', is skipped, and a later duplicate key replaces an earlier one.
        int query = uri.indexOf('?');
        if (query < 0) {
            return options;
        }
        for (String part : uri.substring(query + 1).split("[&;]")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                options.put(part.substring(0, eq).toLowerCase(Locale.ROOT),
                        URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return options;
    }

    private static String withoutOwnOptions(String uri) {
        int query = uri.indexOf('?');
        if (query < 0) {
            return uri;
        }
        List<String> kept = new ArrayList<>();
        for (String part : uri.substring(query + 1).split("[&;]")) {
            String key = part.contains("=") ? part.substring(0, part.indexOf('=')) : part;
            if (!key.equalsIgnoreCase(NAME_OPTION) && !key.equalsIgnoreCase(FOLDER_OPTION) && !part.isEmpty()) {
                kept.add(part);
            }
        }
        return uri.substring(0, query) + (kept.isEmpty() ? "" : "?" + String.join("&", kept));
    }

    private static List<String> folderPath(String folder) {
        if (Strings.isNullOrEmpty(folder)) {
            return List.of();
        }
        // Example: " Team / Prod /" gives ["Team", "Prod"], since names are stripped and empty
        // segments dropped; null or empty input gives an empty list.
        return Arrays.stream(folder.split("/")).map(String::strip).filter(s -> !s.isEmpty()).toList();
    }
}
