/*
 * Reads and writes one properties file per edition in the app data folder. Each call loads the
 * whole file again, and write changes one key then rewrites the full file, so no state is cached
 * between calls.
 */
package t3.common.core.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import app.utils.AppDirectories;
import app.utils.Edition;

/**
 * Small key/value store kept per edition in the application data folder (installation date and
 * the like).
 */
public final class EditionStorage {
    private final Path file;

    public EditionStorage(Edition edition) {
        // The file name uses the edition's string form in lower case with the root locale: an
        // edition whose string form is ULTIMATE gives edition-ultimate.properties, and a null
        // edition gives edition-null.properties.
        this.file = AppDirectories.resolveAppDataFile(
                "edition-" + String.valueOf(edition).toLowerCase(Locale.ROOT) + ".properties");
    }

    /**
     * The stored value, or null when the key or the store is absent.
     */
    public synchronized String read(String key) throws IOException {
        return load().getProperty(key);
    }

    /**
     * Read-modify-write under this instance's lock. An existing file is replaced with all of its
     * keys plus the new value.
     */
    public synchronized void write(String key, String value) throws IOException {
        final Properties properties = load();
        properties.setProperty(key, value);
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            properties.store(out, null);
        }
    }

    private Properties load() throws IOException {
        // A null path means resolveAppDataFile found no folder. Reads and writes then fail with
        // IOException rather than a null pointer.
        if (file == null) {
            throw new IOException("The application data folder is not available.");
        }
        final Properties properties = new Properties();
        // A missing file is treated as an empty store, so read returns null and write creates the
        // file.
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            }
        }
        return properties;
    }
}
