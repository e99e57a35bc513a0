/*
 * Callback run when the encryption key changes; it gets the old and new keys and may throw any
 * exception.
 */
package t3.utils.gui.dialogs.prefs.security;

import t3.utils.crypto.CryptoKey;

/**
 * Converts what a part of the program keeps when the encryption key changes.
 */
@FunctionalInterface
public interface PasswordConversionHandler {
    void convert(CryptoKey oldKey, CryptoKey newKey) throws Exception;
}
