/*
 * Mutable holder of five strings describing where a change to documents was made; every field
 * starts null and its setter stores any value without checks.
 */
package t3.history.model;

/**
 * Where a change to documents was made, stored with its collection history entry: the app
 * session, the target namespace, the server, the host and the client application.
 */
public class HistoryContext {

    private String session;
    private String target;
    private String server;
    private String host;
    private String client;

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    /**
     * Prints every field, showing unset ones as null, for use in logs.
     */
    @Override
    public String toString() {
        return "HistoryContext[session=" + session + ", target=" + target + ", server=" + server + ", host=" + host
                + ", client=" + client + "]";
    }
}
