/*
 * Passes the old and new key to a new ShutdownHandler's convert, the same call ConvertListener
 * makes, and lets its exceptions go up to the caller.
 */
package t3.eldanex.mongodb.app;

import t3.utils.crypto.CryptoKey;
import t3.utils.gui.auth.prefs.PrivateKeyStoreListener;

/**
 * When the master password changes: re-keys the database caches and closes the collection
 * history tabs, like {@link ShutdownHandler}.
 */
class PrivateStoreListener implements PrivateKeyStoreListener {
    @Override
    public void onKeyChanged(CryptoKey oldKey, CryptoKey newKey) throws Exception {
        new ShutdownHandler().convert(oldKey, newKey);
    }
}
