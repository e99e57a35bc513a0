/*
 * Keeps the cached details of one database's collections in the encrypted file that its CacheKey
 * names. read loads the whole map and write saves it whole. Both use whichever CryptoKey is
 * current at the time of the call, and every failure reaches callers as a CacheException.
 */
package t3.store.cache.access;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import t3.store.cache.db.entries.CacheKey;
import t3.utils.crypto.CryptoKey;

/**
 * Reads and changes the cache of one database: a map from collection name to its cached
 * details, stored as JSON encrypted with the current {@link CryptoKey}.
 */
public class CacheManager {

    private static final Gson GSON = new Gson();
    /**
     * A LinkedHashMap target keeps the collections in file order, so a rewrite does not reorder
     * them.
     */
    private static final Type ENTRIES = new TypeToken<LinkedHashMap<String, Object>>() {
    }.getType();

    private final CacheKey key;

    public CacheManager(CacheKey key) {
        this.key = key;
    }

    /**
     * Drops the cached details of the collection.
     */
    public void evict(String collectionName) throws CacheException {
        // The lock is the class, not this instance, so the read-modify-write cycles of every
        // CacheManager in this process run one at a time and two evictions cannot overwrite each
        // other's result.
        synchronized (CacheManager.class) {
            Map<String, Object> entries = read();
            // The file is rewritten only when the collection was actually cached; evicting an
            // unknown name changes nothing.
            if (entries.remove(collectionName) != null) {
                write(entries);
            }
        }
    }

    private Map<String, Object> read() throws CacheException {
        Path file = key.getFile();
        if (!Files.isRegularFile(file)) {
            // A missing cache file counts as an empty cache, not an error.
            return new LinkedHashMap<>();
        }
        try {
            byte[] plain = CryptoKey.current().decrypt(Files.readAllBytes(file));
            Map<String, Object> entries = GSON.fromJson(new String(plain, StandardCharsets.UTF_8), ENTRIES);
            // Gson returns null for an empty document, which is also treated as an empty cache.
            return entries == null ? new LinkedHashMap<>() : entries;
        } catch (IOException | GeneralSecurityException | JsonParseException e) {
            throw new CacheException("The cache of " + key + " can't be read", e);
        }
    }

    private void write(Map<String, Object> entries) throws CacheException {
        Path file = key.getFile();
        try {
            // The per-connection folder may not exist yet on the first write.
            Files.createDirectories(file.getParent());
            Files.write(file, CryptoKey.current().encrypt(GSON.toJson(entries).getBytes(StandardCharsets.UTF_8)));
        } catch (IOException | GeneralSecurityException e) {
            throw new CacheException("The cache of " + key + " can't be written", e);
        }
    }
}
