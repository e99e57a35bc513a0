/*
 * Installs the MCP server package with npm into a workspace folder and tells whether an install is
 * present by looking for its launcher script. install() blocks until npm ends and writes npm's
 * combined output to install.log in the workspace.
 */
package t3.mongomcp;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.pmw.tinylog.Logger;

import app.utils.Platform;

/**
 * Installs the MongoDB MCP server (the npm package mongodb-mcp-server) into its folder with npm,
 * for platforms where no bundled build exists.
 */
public class MongoMcpInstaller {

    static final String PACKAGE = "mongodb-mcp-server";
    static final long TIMEOUT_MINUTES = 5;

    private final Path workspace;

    public MongoMcpInstaller(String workspace) {
        this.workspace = Paths.get(workspace);
    }

    /**
     * True while the server's launcher is missing from its install folder.
     */
    public static boolean isInstallRequired() {
        // Checks the default install folder from McpPaths, not the workspace given to an instance.
        return !Files.exists(launcher(Paths.get(McpPaths.getInstallDirectory())));
    }

    static Path launcher(Path workspace) {
        // npm puts package launchers in node_modules/.bin, with a .cmd suffix on Windows.
        return workspace.resolve("node_modules").resolve(".bin").resolve(PACKAGE + (Platform.isWindows() ? ".cmd" : ""));
    }

    /**
     * Runs "npm install --prefix &lt;workspace&gt; mongodb-mcp-server".
     *
     * @throws IOException when npm can't be run, fails or takes longer than five minutes
     */
    public void install() throws IOException, InterruptedException {
        // The workspace must exist before the log file is opened in it and before npm gets it as
        // --prefix.
        Files.createDirectories(workspace);
        List<String> command = List.of(Platform.isWindows() ? "npm.cmd" : "npm", "install", "--no-fund", "--no-audit",
                "--prefix", workspace.toString(), PACKAGE);
        Logger.info("Installing the MongoDB MCP server: {}", command);
        // Standard error is merged into standard output, so install.log holds both.
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(workspace.resolve("install.log").toFile()).start();
        // On timeout the process is killed before the IOException is thrown, so npm is not left
        // running.
        if (!process.waitFor(TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
            process.destroyForcibly();
            throw new IOException("npm did not finish within " + TIMEOUT_MINUTES + " minutes");
        }
        // exitValue is read only after waitFor returned true, when the process has ended.
        if (process.exitValue() != 0) {
            throw new IOException("npm failed with exit code " + process.exitValue() + ", see " + workspace.resolve("install.log"));
        }
    }
}
