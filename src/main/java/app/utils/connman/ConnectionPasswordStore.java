/*
 * Holds the SSH and client-certificate secrets of connections in one map from connection id to
 * secret kind to Base64 ciphertext, filled from a settings file on first use. The public getters
 * and setters all pass through get and set, which load the file if needed and decrypt or encrypt
 * with CryptoKey.current(); set then rewrites the whole file. convertPasswords re-encrypts
 * everything when the key changes. Every access to the map is synchronized on the single enum
 * constant.
 */
package app.utils.connman;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.pmw.tinylog.Logger;

import app.utils.AppDirectories;
import app.utils.SettingsStore;
import t3.utils.crypto.CryptoKey;
import t3.utils.security.password.PasswordHolder;

/**
 * The secrets of connections that are not kept with the connection itself (SSH password and key
 * passphrase, client certificate password of Access Manager connections), keyed by connection id
 * and saved encrypted with the current CryptoKey in the roaming settings folder.
 */
public enum ConnectionPasswordStore {
    /**
     * The enum's single constant makes the store one shared instance for the whole process.
     */
    INSTANCE;

    private static final String FILE_NAME = "resources-secrets.local"; //$NON-NLS-1$
    private static final String SSH_PASSWORD = "ssh_password";
    private static final String SSH_PASSPHRASE = "ssh_passphrase";
    private static final String SSL_CLIENT_CERT_PASSWORD = "ssl_client_cert_password";

    /** id -> (secret kind -> Base64 of the encrypted UTF-8 secret). */
    private final Map<String, Map<String, String>> secrets = new HashMap<>();
    /**
     * Guards loadSharedResourcesSettings so the file is read at most once per run.
     */
    private boolean loaded;

    /**
     * Reads the stored secrets once; later calls do nothing.
     */
    @SuppressWarnings("unchecked")
    public synchronized void loadSharedResourcesSettings() {
        if (loaded) {
            return;
        }
        // Set before reading, so a missing or unreadable file isn't tried again on every access.
        loaded = true;
        Map<String, Object> data = SettingsStore.getInstance().load(getFile());
        if (data == null) {
            return;
        }
        data.forEach((id, value) -> {
            // Only map values are kept; each is copied so the store owns its entries.
            if (value instanceof Map<?, ?> map) {
                secrets.put(id, new HashMap<>((Map<String, String>) map));
            }
        });
    }

    public PasswordHolder getSSHPassword(String id) {
        return get(id, SSH_PASSWORD);
    }

    public void setSSHPassword(String id, PasswordHolder password) {
        set(id, SSH_PASSWORD, password);
    }

    public PasswordHolder getSSHPrivateKeyPassphrase(String id) {
        return get(id, SSH_PASSPHRASE);
    }

    public void setSSHPrivateKeyPassphrase(String id, PasswordHolder passphrase) {
        set(id, SSH_PASSPHRASE, passphrase);
    }

    public PasswordHolder getSSLClientCertPassword(String id) {
        return get(id, SSL_CLIENT_CERT_PASSWORD);
    }

    public void setSSLClientCertPassword(String id, PasswordHolder password) {
        set(id, SSL_CLIENT_CERT_PASSWORD, password);
    }

    /**
     * The stored secret, or null when none is stored or it can't be decrypted with the current key.
     */
    private synchronized PasswordHolder get(String id, String kind) {
        // Loads on first use, so callers need not call loadSharedResourcesSettings first.
        loadSharedResourcesSettings();
        Map<String, String> entry = secrets.get(id);
        String encoded = entry == null ? null : entry.get(kind);
        if (encoded == null) {
            return null;
        }
        try {
            // Decrypted with the key that is current now; a secret written under another key fails
            // here and gives null.
            byte[] plain = CryptoKey.current().decrypt(Base64.getDecoder().decode(encoded));
            return new PasswordHolder(new String(plain, StandardCharsets.UTF_8).toCharArray());
        } catch (Exception e) {
            Logger.error(e, "Could not decrypt the stored secret of connection {}", id);
            return null;
        }
    }

    /**
     * Stores the secret (an empty holder removes it) and writes the file.
     */
    private synchronized void set(String id, String kind, PasswordHolder password) {
        // A secret without an id is dropped and nothing is written.
        if (id == null || id.isEmpty()) {
            return;
        }
        loadSharedResourcesSettings();
        Map<String, String> entry = secrets.computeIfAbsent(id, k -> new HashMap<>());
        // A null or unset holder means removal, e.g. clearing a saved SSH password.
        if (password == null || !password.isSet()) {
            entry.remove(kind);
        } else {
            try {
                // The chars become UTF-8 bytes inside map, matching the UTF-8 decoding in get.
                byte[] plain = password.map(chars -> new String(chars).getBytes(StandardCharsets.UTF_8));
                entry.put(kind, Base64.getEncoder().encodeToString(CryptoKey.current().encrypt(plain)));
            } catch (Exception e) {
                Logger.error(e, "Could not encrypt the secret of connection {}", id);
                return;
            }
        }
        // An id with no secrets left is dropped, so the file holds no empty entries.
        if (entry.isEmpty()) {
            secrets.remove(id);
        }
        // The whole map is written on every change.
        save();
    }

    /**
     * Re-encrypts every stored secret from the old key to the new one (when the key store or
     * master password changes) and writes the file. A secret the old key can't decrypt is dropped.
     */
    public synchronized void convertPasswords(CryptoKey oldKey, CryptoKey newKey) {
        loadSharedResourcesSettings();
        for (Map.Entry<String, Map<String, String>> entry : secrets.entrySet()) {
            // A secret that fails to convert becomes null here and is removed just below; the
            // other kinds of the same id are kept.
            entry.getValue().replaceAll((kind, encoded) -> {
                try {
                    return Base64.getEncoder().encodeToString(newKey.encrypt(oldKey.decrypt(Base64.getDecoder().decode(encoded))));
                } catch (Exception e) {
                    Logger.error(e, "Could not re-encrypt the stored secret of connection {}", entry.getKey());
                    return null;
                }
            });
            entry.getValue().values().removeIf(java.util.Objects::isNull);
        }
        // Runs after the null removal, so ids whose every secret failed disappear.
        secrets.values().removeIf(Map::isEmpty);
        save();
    }

    private void save() {
        Map<String, Object> data = new HashMap<>();
        // Inner maps are copied so the saved data doesn't share them with the live map.
        secrets.forEach((id, entry) -> data.put(id, new HashMap<>(entry)));
        SettingsStore.getInstance().save(getFile(), data);
    }

    private Path getFile() {
        // Resolved on each call rather than kept in a field.
        return AppDirectories.resolveRoamingDirFile(FILE_NAME);
    }
}
