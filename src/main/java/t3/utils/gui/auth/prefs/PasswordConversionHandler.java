/*
 * Single-method callback that receives the current and the replacement CryptoKey, so an
 * implementation can re-encrypt its data before the stores change.
 */
package t3.utils.gui.auth.prefs;

import t3.utils.crypto.CryptoKey;

/**
 * Asked before the switch back to the default key store; throwing stops the switch.
 */
@FunctionalInterface
public interface PasswordConversionHandler {
    void handle(CryptoKey oldKey, CryptoKey newKey) throws Exception;
}
