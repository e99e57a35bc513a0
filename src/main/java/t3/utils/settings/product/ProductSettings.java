/*
 * Loads installation-wide values from product.properties in the app data folder into a Properties
 * map and answers lookups with a default. Both methods synchronize on the instance, and until load
 * runs every lookup returns its default.
 */
package t3.utils.settings.product;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.pmw.tinylog.Logger;

import app.utils.AppDirectories;

/**
 * Settings given to this installation rather than chosen by the user (e.g. by an administrator):
 * the file product.properties in the app data folder, read at start.
 */
public final class ProductSettings {

    static final String FILE_NAME = "product.properties";

    private static final ProductSettings INSTANCE = new ProductSettings();

    private final Properties values = new Properties();

    private ProductSettings() {
    }

    public static ProductSettings getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the file again; without a file there are no values.
     */
    public synchronized void load() {
        // Clearing first means a deleted file also drops values kept from an earlier load.
        values.clear();
        Path file = AppDirectories.resolveAppDataFile(FILE_NAME);
        if (file == null || !Files.isRegularFile(file)) {
            return;
        }
        try (InputStream in = Files.newInputStream(file)) {
            values.load(in);
            Logger.info("Read {} product settings from {}", values.size(), file);
        } catch (IOException e) {
            // A read error is only logged, and the program carries on with whatever the map holds.
            Logger.error(e, "Could not read {}", file);
        }
    }

    /**
     * The value of the setting, or the default when it is not given.
     */
    public synchronized String get(String key, String defaultValue) {
        return values.getProperty(key, defaultValue);
    }
}
