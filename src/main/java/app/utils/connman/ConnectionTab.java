/*
 * Lists the tabs of the connection dialog in declaration order, each with a fixed display label
 * that getName returns; the constant's own name() stays its identifier.
 */
package app.utils.connman;

/**
 * The tabs of the connection dialog, with their labels.
 */
public enum ConnectionTab {
    SERVER("Server"),
    AUTHENTICATION("Authentication"),
    SSL("SSL"),
    SSH("SSH"),
    PROXY("Proxy"),
    INTELLISHELL("IntelliShell"),
    MONGODB_TOOLS("MongoDB Tools"),
    ADVANCED("Advanced"),
    COLLECTION_HISTORY("Collection History");

    private final String name;

    ConnectionTab(String name) {
        this.name = name;
    }

    /**
     * The tab's label.
     */
    public String getName() {
        return name;
    }
}
