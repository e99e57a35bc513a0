package t3.mcp.server;

/** Where the local MCP server answers for a given port: always the loopback address, path /mcp. */
public final class McpServerLookup {

    static final String HOST = "127.0.0.1";
    static final String PATH = "/mcp";

    private final int port;

    private McpServerLookup(int port) {
        this.port = port;
    }

    public static McpServerLookup forPort(int port) {
        return new McpServerLookup(port);
    }

    /** The URL an MCP client connects to. */
    public String getUrl() {
        return "http://" + HOST + ":" + port + PATH;
    }
}
