/*
 * Passes the old and new key to a new ShutdownHandler's convert, which does the re-keying. Any
 * exception it throws goes up to whoever called convert.
 */
package t3.eldanex.mongodb.app;

import t3.utils.crypto.CryptoKey;
import t3.utils.gui.auth.prefs.PasswordConverterListener;

/**
 * When stored secrets move from the default key to a master password: re-keys the database
 * caches and closes the collection history tabs, like {@link ShutdownHandler}.
 */
class ConvertListener implements PasswordConverterListener {
    @Override
    public void convert(CryptoKey oldKey, CryptoKey newKey) throws Exception {
        new ShutdownHandler().convert(oldKey, newKey);
    }
}
