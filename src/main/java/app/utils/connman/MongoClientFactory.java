package app.utils.connman;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import com.google.common.base.Strings;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;
import com.mongodb.SubjectProvider;
import com.mongodb.TagSet;
import com.mongodb.connection.ClusterConnectionMode;

import app.utils.AppRuntime;
import t3.utils.connman.hosts.Server;
import t3.utils.connman.kerberos.KerberosCallbackHandler;
import t3.utils.connman.kerberos.KerberosLoginConfiguration;

/**
 * Turns a {@link ConnectionConfig} into MongoDB driver client settings: servers, credentials,
 * TLS, timeouts, pool, read preference and write concern.
 */
final class MongoClientFactory {

    private static final String DEFAULT_AUTH_SOURCE = "admin";

    private MongoClientFactory() {
    }

    /**
     * Settings for the config. With a target server the client talks to that one server only
     * (e.g. one replica set member, or the local end of a tunnel, which takes no proxy);
     * otherwise to the servers of the config's connection type.
     */
    static MongoClientSettings buildSettings(ConnectionConfig config, Server target, boolean tunnelled) throws Exception {
        MongoClientSettings.Builder builder = MongoClientSettings.builder();
        List<String> hosts = config.getHostList();
        if (target == null && hosts.isEmpty() && !Strings.isNullOrEmpty(config.getUri())) {
            builder.applyConnectionString(new ConnectionString(config.getUri()));
        } else {
            applyServers(builder, config, target);
        }
        MongoCredential credential = buildCredential(config);
        if (credential != null) {
            builder.credential(credential);
        }
        if (config.isSslEnabled()) {
            SSLContext context = buildSslContext(config);
            builder.applyToSslSettings(ssl -> {
                ssl.enabled(true).invalidHostNameAllowed(config.isAllowInvalidHostnames());
                if (context != null) {
                    ssl.context(context);
                }
            });
        }
        builder.applyToSocketSettings(socket -> socket
                .connectTimeout(config.getConnectTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(config.getSocketTimeout(), TimeUnit.MILLISECONDS));
        if (!tunnelled) {
            config.getProxySettings().applyTo(builder, target != null ? List.of(target.getHost() + ":" + target.getPort()) : hosts);
        }
        builder.applyToClusterSettings(cluster -> cluster
                .serverSelectionTimeout(config.getServerSelectionTimeout(), TimeUnit.MILLISECONDS));
        builder.applyToConnectionPoolSettings(pool -> {
            pool.maxConnectionIdleTime(config.getMaxIdleTime(), TimeUnit.MILLISECONDS);
            if (config.getMaxPoolSize() > 0) {
                pool.maxSize(config.getMaxPoolSize());
            }
        });
        String appName = Strings.isNullOrEmpty(config.getApplicationName())
                ? AppRuntime.getDisplayName() : config.getApplicationName();
        builder.applicationName(appName);
        builder.retryWrites(config.isRetryWrites());
        if (config.getWriteConcern() != null) {
            builder.writeConcern(config.getWriteConcern());
        }
        ReadPreference readPreference = readPreference(config);
        if (readPreference != null) {
            builder.readPreference(readPreference);
        }
        return builder.build();
    }

    private static void applyServers(MongoClientSettings.Builder builder, ConnectionConfig config, Server target) {
        if (target != null) {
            builder.applyToClusterSettings(cluster -> cluster
                    .hosts(List.of(new ServerAddress(target.getHost(), target.getPort())))
                    .mode(ClusterConnectionMode.SINGLE));
            return;
        }
        ConnectionType type = config.getConnectionType() == null ? ConnectionType.STANDALONE : config.getConnectionType();
        switch (type) {
            case REPLICA_SET:
                builder.applyToClusterSettings(cluster -> {
                    cluster.hosts(addresses(config.getMembers())).mode(ClusterConnectionMode.MULTIPLE);
                    if (!Strings.isNullOrEmpty(config.getReplicaSetName())) {
                        cluster.requiredReplicaSetName(config.getReplicaSetName());
                    }
                });
                break;
            case SHARDED_CLUSTER:
                if (config.isLoadBalanced()) {
                    builder.applyToClusterSettings(cluster -> cluster
                            .hosts(addresses(config.getShardedHosts())).mode(ClusterConnectionMode.LOAD_BALANCED));
                } else {
                    builder.applyToClusterSettings(cluster -> cluster
                            .hosts(addresses(config.getShardedHosts())).mode(ClusterConnectionMode.MULTIPLE));
                }
                break;
            case DNS_SEEDLIST:
                builder.applyToClusterSettings(cluster -> {
                    cluster.srvHost(config.getDnsSeedlist());
                    if (!Strings.isNullOrEmpty(config.getSrvServiceName())) {
                        cluster.srvServiceName(config.getSrvServiceName());
                    }
                    if (!Strings.isNullOrEmpty(config.getDnsReplicaSetName())) {
                        cluster.requiredReplicaSetName(config.getDnsReplicaSetName());
                    }
                });
                break;
            default:
                Server server = config.getStandaloneServer();
                ServerAddress address = server == null ? new ServerAddress() : new ServerAddress(server.getHost(), server.getPort());
                builder.applyToClusterSettings(cluster -> cluster.hosts(List.of(address)).mode(ClusterConnectionMode.SINGLE));
        }
    }

    private static List<ServerAddress> addresses(List<Server> servers) {
        List<ServerAddress> result = new ArrayList<>();
        for (Server server : servers) {
            result.add(new ServerAddress(server.getHost(), server.getPort()));
        }
        if (result.isEmpty()) {
            result.add(new ServerAddress());
        }
        return result;
    }

    /**
     * The credential for the config's authentication mode, or null without a user (and not X.509).
     */
    static MongoCredential buildCredential(ConnectionConfig config) {
        String mode = config.getAuthMode() == null ? "" : config.getAuthMode().name().toUpperCase(Locale.ROOT);
        String user = config.getUser();
        String source = Strings.isNullOrEmpty(config.getAuthSource()) ? DEFAULT_AUTH_SOURCE : config.getAuthSource();
        if (mode.contains("X509")) {
            return Strings.isNullOrEmpty(user) ? MongoCredential.createMongoX509Credential()
                    : MongoCredential.createMongoX509Credential(user);
        }
        if (mode.contains("AWS")) {
            return Strings.isNullOrEmpty(user) ? MongoCredential.createAwsCredential(null, null)
                    : MongoCredential.createAwsCredential(user, password(config));
        }
        if (Strings.isNullOrEmpty(user) || mode.equals("NONE")) {
            return null;
        }
        if (mode.contains("KERBEROS") || mode.contains("GSSAPI")) {
            KerberosCallbackHandler.setUsername(user);
            return MongoCredential.createGSSAPICredential(user).withMechanismProperty(
                    MongoCredential.JAVA_SUBJECT_PROVIDER_KEY, (SubjectProvider) MongoClientFactory::kerberosLogin);
        }
        if (mode.contains("LDAP") || mode.contains("PLAIN")) {
            return MongoCredential.createPlainCredential(user, "$external", password(config));
        }
        if (mode.contains("256")) {
            return MongoCredential.createScramSha256Credential(user, source, password(config));
        }
        if (mode.contains("SHA_1") || mode.contains("SHA1")) {
            return MongoCredential.createScramSha1Credential(user, source, password(config));
        }
        return MongoCredential.createCredential(user, source, password(config));
    }

    /**
     * Signs in to Kerberos with the program's JAAS configuration: the ticket cache, else the user
     * name and password from KerberosCallbackHandler (which asks for the password).
     */
    private static Subject kerberosLogin() throws LoginException {
        LoginContext login = new LoginContext("MongoDB", null, new KerberosCallbackHandler(), new KerberosLoginConfiguration());
        login.login();
        return login.getSubject();
    }

    private static char[] password(ConnectionConfig config) {
        return config.hasPassword() ? config.getPasswordSecret().map(char[]::clone) : new char[0];
    }

    /**
     * The driver read preference for the config's connection type, or null for the default.
     */
    static ReadPreference readPreference(ConnectionConfig config) {
        ConnectionType type = config.getConnectionType() == null ? ConnectionType.STANDALONE : config.getConnectionType();
        ReadPreferenceOption option;
        switch (type) {
            case SHARDED_CLUSTER:
                option = config.getShardedReadPreference();
                break;
            case DNS_SEEDLIST:
                option = config.getDnsReadPreference();
                break;
            case REPLICA_SET:
                option = config.getReadPreference();
                break;
            default:
                return null;
        }
        if (option == null || "DEFAULT".equals(option.name())) {
            return null;
        }
        String name = toCamelCase(option.name());
        List<TagSet> tags = config.getReadPreferenceTags();
        if (tags.isEmpty() || "primary".equals(name)) {
            return ReadPreference.valueOf(name);
        }
        return ReadPreference.valueOf(name, tags);
    }

    private static String toCamelCase(String enumName) {
        StringBuilder out = new StringBuilder();
        boolean upper = false;
        for (char c : enumName.toLowerCase(Locale.ROOT).toCharArray()) {
            if (c == '_') {
                upper = true;
            } else {
                out.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return out.toString();
    }

    /**
     * A TLS context for a custom CA file, a client certificate or a chosen TLS version; null when
     * the JVM defaults do.
     */
    private static SSLContext buildSslContext(ConnectionConfig config) throws Exception {
        boolean customCa = !Strings.isNullOrEmpty(config.getRootCaPath());
        boolean clientCert = !Strings.isNullOrEmpty(config.getClientCertPath());
        boolean protocol = !Strings.isNullOrEmpty(config.getTlsProtocol());
        if (!customCa && !clientCert && !protocol) {
            return null;
        }
        TrustManagerFactory tmf = null;
        if (customCa) {
            KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
            trust.load(null, null);
            int i = 0;
            for (Certificate cert : readCertificates(Path.of(config.getRootCaPath()))) {
                trust.setCertificateEntry("ca" + i++, cert);
            }
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
        }
        KeyManagerFactory kmf = null;
        if (clientCert) {
            char[] keyPassword = config.getKeyPassword() != null && config.getKeyPassword().isSet()
                    ? config.getKeyPassword().map(char[]::clone) : new char[0];
            KeyStore keys = loadClientKeys(config, keyPassword);
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, keyPassword);
        }
        SSLContext context = SSLContext.getInstance(protocol ? config.getTlsProtocol() : "TLS");
        context.init(kmf == null ? null : kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
        return context;
    }

    private static Collection<? extends Certificate> readCertificates(Path file) throws Exception {
        try (InputStream in = Files.newInputStream(file)) {
            return CertificateFactory.getInstance("X.509").generateCertificates(in);
        }
    }

    /**
     * A PKCS#12 file (.p12/.pfx), or a PEM certificate with an unencrypted PKCS#8 key in the same
     * file or in the key file.
     */
    private static KeyStore loadClientKeys(ConnectionConfig config, char[] password) throws Exception {
        Path certFile = Path.of(config.getClientCertPath());
        String lower = certFile.getFileName().toString().toLowerCase(Locale.ROOT);
        if (lower.endsWith(".p12") || lower.endsWith(".pfx")) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(certFile)) {
                store.load(in, password);
            }
            return store;
        }
        Path keyFile = Strings.isNullOrEmpty(config.getClientKeyPath()) ? certFile : Path.of(config.getClientKeyPath());
        PrivateKey key = readPkcs8Key(Files.readString(keyFile));
        Certificate[] chain = readCertificates(certFile).toArray(new Certificate[0]);
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        store.setKeyEntry("client", key, password, chain);
        return store;
    }

    private static PrivateKey readPkcs8Key(String pem) throws Exception {
        String begin = "-----BEGIN PRIVATE KEY-----";
        int start = pem.indexOf(begin);
        int end = pem.indexOf("-----END PRIVATE KEY-----");
        if (start < 0 || end < 0) {
            throw new IllegalArgumentException("The client key must be an unencrypted PKCS#8 PEM key (BEGIN PRIVATE KEY) or a PKCS#12 file");
        }
        byte[] der = Base64.getMimeDecoder().decode(pem.substring(start + begin.length(), end));
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(der);
        for (String algorithm : new String[] {"RSA", "EC", "Ed25519"}) {
            try {
                return KeyFactory.getInstance(algorithm).generatePrivate(spec);
            } catch (Exception e) {
                // try the next key algorithm
            }
        }
        throw new IllegalArgumentException("Unsupported client key algorithm");
    }
}
