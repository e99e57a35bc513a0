/*
 * Single-method callback that takes the previous and the new CryptoKey; since it is functional, a
 * lambda can implement it.
 */
package t3.utils.gui.auth.prefs;

import t3.utils.crypto.CryptoKey;

/**
 * Told when the master password of the private key store changes.
 */
@FunctionalInterface
public interface PrivateKeyStoreListener {
    void onKeyChanged(CryptoKey oldKey, CryptoKey newKey) throws Exception;
}
