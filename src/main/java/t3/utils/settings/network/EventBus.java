/*
 * Holds the live proxy state in memory: the global proxy endpoint and flags plus the tools
 * connection repository, all copied from AppSettings when the single instance is first requested.
 * The setters change only these fields and never write AppSettings, and every access to them is
 * synchronized on the instance. Replacing the repository also posts it on the settings EventBus so
 * listeners can refresh.
 */
package t3.utils.settings.network;

import org.pmw.tinylog.Logger;

import t3.common.connection.proxy.ConnectionRepository;
import t3.common.connection.proxy.ProxyType;
import t3.utils.proxy.ProxyEndpoint;
import t3.utils.proxy.ProxyMode;
import t3.utils.settings.AppSettings;

/**
 * The live network settings of the running program (global proxy, tools proxy): read from the
 * application settings on first use and updated by the proxy preferences page; a changed tools
 * connection repository is posted on the settings notice board so open views refresh.
 */
public final class EventBus {

    private static EventBus instance;

    private boolean useProxy;
    private boolean useCustomProxy;
    private ProxyMode mode;
    private String host;
    private int port;
    private ConnectionRepository connectionRepository;

    private EventBus(AppSettings settings) {
        ProxyEndpoint endpoint = settings.getProxyEndpoint();
        this.useProxy = settings.isUseProxy();
        this.mode = endpoint.getMode();
        this.host = endpoint.getHost();
        this.port = endpoint.getPort();
        this.connectionRepository = settings.getConnectionRepository();
        // The custom-proxy flag starts true whenever the repository's proxy type is anything other
        // than NETWORK.
        this.useCustomProxy = this.connectionRepository.getProxyType() != ProxyType.NETWORK;
    }

    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus(AppSettings.getInstance());
        }
        return instance;
    }

    public synchronized boolean isUseProxy() {
        return useProxy;
    }

    public synchronized void setUseProxy(boolean useProxy) {
        this.useProxy = useProxy;
    }

    public synchronized boolean isUseCustomProxy() {
        return useCustomProxy;
    }

    public synchronized void setUseCustomProxy(boolean useCustomProxy) {
        this.useCustomProxy = useCustomProxy;
    }

    public synchronized void setMode(ProxyMode mode) {
        // Null is stored as ProxyMode.NONE here and as an empty host in setHost, so
        // getProxyEndpoint never passes null for these.
        this.mode = mode == null ? ProxyMode.NONE : mode;
    }

    public synchronized void setHost(String host) {
        this.host = host == null ? "" : host;
    }

    public synchronized void setPort(int port) {
        this.port = port;
    }

    /** The global proxy server as currently set. */
    public synchronized ProxyEndpoint getProxyEndpoint() {
        // Built fresh on each call, so callers get a snapshot that later setters do not change.
        return new ProxyEndpoint(mode, host, port);
    }

    /** True when the tools proxy (licence server, AI helper, team sharing) has been configured. */
    public synchronized boolean hasProxySettings() {
        return connectionRepository != null;
    }

    public synchronized ConnectionRepository getConnectionRepository() {
        if (connectionRepository == null) {
            // Creating the default repository here makes hasProxySettings return true from then
            // on.
            connectionRepository = new ConnectionRepository();
        }
        return connectionRepository;
    }

    public void setConnectionRepository(ConnectionRepository repository) {
        synchronized (this) {
            this.connectionRepository = repository;
        }
        // The post happens after the lock is released, so listeners run without the posting thread
        // holding this instance's monitor.
        Logger.debug("Tools proxy set to {}", repository == null ? null : repository.getProxyType());
        t3.utils.settings.events.EventBus.getInstance().post(repository);
    }
}
