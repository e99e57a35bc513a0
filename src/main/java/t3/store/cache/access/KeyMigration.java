/*
 * Walks every cache file that DatabaseCache lists, decrypts it with the old key and overwrites it
 * in place with the new key's encryption. Failures are handled per file, so one bad cache never
 * stops the others from being migrated.
 */
package t3.store.cache.access;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;

import org.pmw.tinylog.Logger;

import t3.store.cache.db.entries.DatabaseCache;
import t3.utils.crypto.CryptoKey;

/**
 * Re-encrypts the database caches when the encryption key changes. A cache that can't be read
 * with the old key is dropped (it is only a cache).
 */
public final class KeyMigration {

    private KeyMigration() {
    }

    public static void migrate(CryptoKey oldKey, CryptoKey newKey) {
        for (Path file : DatabaseCache.files()) {
            try {
                byte[] plain = oldKey.decrypt(Files.readAllBytes(file));
                Files.write(file, newKey.encrypt(plain));
            } catch (IOException | GeneralSecurityException e) {
                // After deletion, CacheManager finds no file and treats that database as uncached
                // instead of failing to decrypt it with the new key.
                Logger.warn(e, "Dropping cache {} that can't be re-encrypted", file);
                try {
                    Files.deleteIfExists(file);
                } catch (IOException deleteError) {
                    // A failed delete is only logged and the loop moves on to the next file.
                    Logger.error(deleteError, "Could not delete {}", file);
                }
            }
        }
    }
}
