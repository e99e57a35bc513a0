/*
 * Reads and writes the local MCP server's port and start-on-boot flag in the AppSettings
 * preferences store, falling back to defaults for missing or invalid values. Each setter writes
 * and saves the file only when the new value differs from the effective current one.
 */
package t3.utils.settings.mcp;

import t3.utils.settings.AppSettings;
import t3.utils.settings.SettingsStore;

/** Settings of the local MCP server (Preferences, MCP page): its port and whether it starts with the application. */
public final class McpSettings {

    /** The port used until the user picks another one. */
    public static final int DEFAULT_PORT = 3001;

    private static final String PORT_KEY = "mcpServerPort";
    private static final String START_ON_BOOT_KEY = "mcpServerStartOnBoot";
    private static final McpSettings INSTANCE = new McpSettings();

    private McpSettings() {
    }

    public static McpSettings getInstance() {
        return INSTANCE;
    }

    public int getPort() {
        int port = store().getInt(PORT_KEY);
        // A missing or non-numeric value reads as 0 and, like any number outside 1 to 65535,
        // yields 3001.
        return port >= 1 && port <= 65535 ? port : DEFAULT_PORT;
    }

    /** Saves the port; it takes effect at the server's next start. */
    public void setPort(int port) {
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("The port must be a number from 1 to 65535: " + port);
        }
        // The check uses the effective port, so with nothing stored setPort(3001) stores nothing.
        if (port != getPort()) {
            store().setInt(PORT_KEY, port);
            AppSettings.getInstance().save();
        }
    }

    public boolean isStartOnBoot() {
        return store().getFlag(START_ON_BOOT_KEY, true);
    }

    public void setStartOnBoot(boolean startOnBoot) {
        if (startOnBoot != isStartOnBoot()) {
            store().setFlag(START_ON_BOOT_KEY, startOnBoot);
            AppSettings.getInstance().save();
        }
    }

    private static SettingsStore store() {
        return AppSettings.getInstance().getPreferences();
    }
}
