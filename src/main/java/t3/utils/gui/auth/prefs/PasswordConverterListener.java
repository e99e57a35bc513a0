/*
 * Single-method callback that receives the old and the new CryptoKey; any exception it throws
 * propagates to the code that invoked it.
 */
package t3.utils.gui.auth.prefs;

import t3.utils.crypto.CryptoKey;

/**
 * Told when stored secrets move from the default key store to a master-password key store, so it
 * can re-encrypt what it keeps.
 */
@FunctionalInterface
public interface PasswordConverterListener {
    void convert(CryptoKey oldKey, CryptoKey newKey) throws Exception;
}
