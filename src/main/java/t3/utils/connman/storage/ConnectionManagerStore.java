/*
 * Recognizes the old Connection Manager store files by name, for the listing and deletion
 * inherited from LegacyConnectionFiles. The no-argument constructor passes no shell provider, so
 * failed deletions are only logged.
 */
package t3.utils.connman.storage;

import t3.utils.crypto.CryptoKey;
import t3.utils.gui.dialogs.ShellProvider;

/**
 * The store files of the Connection Manager of older versions ("connectionmanager*.settings").
 */
public class ConnectionManagerStore extends LegacyConnectionFiles {

    public ConnectionManagerStore() {
        this(null);
    }

    public ConnectionManagerStore(ShellProvider shellProvider) {
        super(shellProvider);
    }

    @Override
    boolean matches(String fileName) {
        // The prefix and suffix test is case-sensitive: "connectionmanager-2.settings" matches,
        // but "ConnectionManager.settings" does not.
        return fileName.startsWith("connectionmanager") && fileName.endsWith(".settings");
    }

    /**
     * The old Connection Manager files keep no secrets encrypted with the key, so a key change
     * leaves them as they are; they are deleted when moving to a cryptographic key store.
     */
    public void convertPasswords(CryptoKey oldKey, CryptoKey newKey) {
        org.pmw.tinylog.Logger.debug("{} old Connection Manager file(s) hold no key-encrypted secrets", files().size());
    }
}
