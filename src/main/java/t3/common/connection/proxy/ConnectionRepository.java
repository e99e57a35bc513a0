/*
 * Keeps the proxy type and user name as plain fields, and the password only in encrypted,
 * Base64-encoded form. setPassword encrypts with CryptoKey.current, and StoredPassword decrypts
 * with whatever key is current when observe is called. convertPasswords re-encrypts the stored
 * text from an old key to a new one, keeping it readable after the current key changes. Every
 * failure is logged and leaves no stored password rather than throwing.
 */
package t3.common.connection.proxy;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

import t3.utils.crypto.CryptoKey;
import t3.utils.security.password.PasswordHolder;

/**
 * How the program reaches its online services (licence server, AI helper, team sharing): the proxy
 * type and the Basic auth credentials of the proxy. Kept with the application settings; the
 * password is stored encrypted with the current {@link CryptoKey}.
 */
public class ConnectionRepository {

    private ProxyType proxyType = ProxyType.NETWORK;
    private String username = "";
    /** Base64 of the encrypted password; null when none. */
    private String encryptedPassword;

    public ProxyType getProxyType() {
        // The getters fall back to NETWORK and to an empty name when a setter left null.
        return proxyType == null ? ProxyType.NETWORK : proxyType;
    }

    public void setProxyType(ProxyType proxyType) {
        this.proxyType = proxyType;
    }

    public String getUsername() {
        return username == null ? "" : username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * The proxy password, decrypted when it is read by an observer.
     */
    public StoredPassword getPassword() {
        return new StoredPassword();
    }

    public void setPassword(PasswordHolder password) {
        // A null, unset or zero-length password clears the stored one instead of encrypting an
        // empty value.
        if (password == null || !password.isSet() || password.map(chars -> chars.length == 0)) {
            encryptedPassword = null;
            return;
        }
        try {
            // The characters become UTF-8 bytes before encryption, the same encoding decrypt uses
            // to turn the bytes back into characters.
            byte[] plain = password.map(chars -> new String(chars).getBytes(StandardCharsets.UTF_8));
            encryptedPassword = Base64.getEncoder().encodeToString(CryptoKey.current().encrypt(plain));
        } catch (Exception e) {
            Logger.error(e, "Could not encrypt the proxy password");
            encryptedPassword = null;
        }
    }

    /**
     * Re-encrypts the password with the new key; a password the old key can't decrypt is dropped.
     */
    public void convertPasswords(CryptoKey oldKey, CryptoKey newKey) {
        if (encryptedPassword == null) {
            return;
        }
        try {
            byte[] plain = oldKey.decrypt(Base64.getDecoder().decode(encryptedPassword));
            encryptedPassword = Base64.getEncoder().encodeToString(newKey.encrypt(plain));
        } catch (Exception e) {
            Logger.error(e, "Could not re-encrypt the proxy password; it is dropped");
            encryptedPassword = null;
        }
    }

    /**
     * The stored password, handed to an observer as characters (null when none is stored or it
     * can't be decrypted).
     */
    public final class StoredPassword {

        public void observe(Consumer<char[]> observer) {
            // The observer gets a freshly decrypted array each time, or null. It is called even
            // when no password is stored.
            observer.accept(decrypt());
        }

        private char[] decrypt() {
            if (encryptedPassword == null) {
                return null;
            }
            try {
                byte[] plain = CryptoKey.current().decrypt(Base64.getDecoder().decode(encryptedPassword));
                return new String(plain, StandardCharsets.UTF_8).toCharArray();
            } catch (Exception e) {
                Logger.error(e, "Could not decrypt the proxy password");
                return null;
            }
        }
    }
}
