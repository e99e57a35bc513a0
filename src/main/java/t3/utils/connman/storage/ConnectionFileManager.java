/*
 * Picks out the connection files of older versions by name, and inherits their listing and
 * deletion from LegacyConnectionFiles. Whether backups count is fixed at construction. Without a
 * shell provider, a failed deletion is only logged.
 */
package t3.utils.connman.storage;

import t3.utils.crypto.CryptoKey;
import t3.utils.gui.dialogs.ShellProvider;

/**
 * The connection files older versions wrote beside the current "connections.settings":
 * "connections.xml" and, when asked for, the backups "connections.settings.*".
 */
public class ConnectionFileManager extends LegacyConnectionFiles {

    private final boolean includeBackups;

    public ConnectionFileManager(boolean includeBackups) {
        this(null, includeBackups);
    }

    public ConnectionFileManager(ShellProvider shellProvider, boolean includeBackups) {
        super(shellProvider);
        this.includeBackups = includeBackups;
    }

    @Override
    boolean matches(String fileName) {
        // The backup prefix needs the trailing dot, so "connections.settings" itself never
        // matches. "connections.settings.1" does match, and "connections.settings.1.tmp" does not.
        return fileName.equals("connections.xml")
                || (includeBackups && fileName.startsWith("connections.settings.") && !fileName.endsWith(".tmp"));
    }

    /**
     * Old-format connection files keep no secrets encrypted with the key, so a key change leaves
     * them as they are; they are deleted when moving to a cryptographic key store.
     */
    public void convertPasswords(CryptoKey oldKey, CryptoKey newKey) {
        org.pmw.tinylog.Logger.debug("{} old connection file(s) hold no key-encrypted secrets", files().size());
    }
}
