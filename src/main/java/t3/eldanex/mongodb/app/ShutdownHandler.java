/*
 * Handles a change of the crypto key by migrating stored data from the old key to the new one,
 * then disposing every open collection history tab and clearing DatabaseCache. Migration runs
 * first, so if it throws, the tabs and the cache are left untouched.
 */
package t3.eldanex.mongodb.app;

import t3.store.cache.access.KeyMigration;
import t3.store.cache.db.entries.DatabaseCache;
import app.history.CollectionHistoryTab;
import t3.store.history.HistoryRegistry;
import t3.utils.crypto.CryptoKey;
import t3.utils.gui.dialogs.prefs.security.PasswordConversionHandler;

class ShutdownHandler implements PasswordConversionHandler {
    @Override
    public void convert(CryptoKey oldCryptoKey, CryptoKey newCryptoKey) throws Exception {
        KeyMigration.migrate(oldCryptoKey, newCryptoKey);

        // close all open history tabs
        for (CollectionHistoryTab tab : HistoryRegistry.getAll()) {
            tab.getTabItem().dispose();
        }

        DatabaseCache.clear();
    }
}
