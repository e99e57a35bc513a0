/*
 * Keeps one API key as Base64 text of bytes encrypted with CryptoKey.current() and decrypts it on
 * every read, so no field holds the plain key. Every failure is logged and ends in "no key":
 * setApiKey stores null, getApiKey returns "" and convertPasswords drops the key.
 */
package t3.utils.connman.ai;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.pmw.tinylog.Logger;

import t3.utils.crypto.CryptoKey;

/**
 * The account of an AI service: its API key, kept encrypted with the current {@link CryptoKey}.
 */
public class ProviderConfig {

    /** Base64 of the encrypted API key; null when none. */
    private String encryptedApiKey;

    public void setApiKey(String apiKey) {
        // Null or blank input clears the key; other input is trimmed before encryption, so
        // surrounding spaces are never stored.
        if (apiKey == null || apiKey.isBlank()) {
            encryptedApiKey = null;
            return;
        }
        try {
            encryptedApiKey = Base64.getEncoder().encodeToString(
                    CryptoKey.current().encrypt(apiKey.trim().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            Logger.error(e, "Could not encrypt the API key");
            encryptedApiKey = null;
        }
    }

    /** The API key, or "" when none is set or it can't be decrypted. */
    public String getApiKey() {
        if (encryptedApiKey == null) {
            return "";
        }
        try {
            return new String(CryptoKey.current().decrypt(Base64.getDecoder().decode(encryptedApiKey)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Logger.error(e, "Could not decrypt the API key");
            return "";
        }
    }

    public boolean hasApiKey() {
        // Decrypts in order to answer, so it is false both when no key is set and when decryption
        // fails.
        return !getApiKey().isEmpty();
    }

    /**
     * Re-encrypts the API key with the new key (when the key store or master password changes).
     */
    public void convertPasswords(CryptoKey oldKey, CryptoKey newKey) {
        if (encryptedApiKey == null) {
            return;
        }
        try {
            // Must decrypt with oldKey rather than current(), because the stored text was written
            // with the old key.
            byte[] plain = oldKey.decrypt(Base64.getDecoder().decode(encryptedApiKey));
            encryptedApiKey = Base64.getEncoder().encodeToString(newKey.encrypt(plain));
        } catch (Exception e) {
            Logger.error(e, "Could not re-encrypt the API key; it is dropped");
            encryptedApiKey = null;
        }
    }
}
