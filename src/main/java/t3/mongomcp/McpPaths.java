/*
 * Gives the MongoDB MCP server's install folder, "mongodb-mcp" under the application's home
 * directory.
 */
package t3.mongomcp;

import java.nio.file.Path;
import java.nio.file.Paths;

import app.utils.AppDirectories;

/**
 * Where the MongoDB MCP server is installed: home/mongodb-mcp.
 */
public final class McpPaths {

    static final String FOLDER = "mongodb-mcp";

    private McpPaths() {
    }

    public static String getInstallDirectory() {
        Path home = AppDirectories.getHomeDir();
        // When AppDirectories has no home directory, the folder goes under the user's home in a
        // subfolder named after the application directory.
        Path base = home != null ? home : Paths.get(System.getProperty("user.home"), AppDirectories.appDirName);
        return base.resolve(FOLDER).toString();
    }
}
