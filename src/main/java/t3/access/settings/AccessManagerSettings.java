/*
 * Resolves the Access Manager endpoint through one process-wide instance. getServerUrl asks the
 * system property first and only when it is blank falls back to a value loaded lazily from the
 * properties file; setServerUrl replaces that value and rewrites the file. The methods touching
 * the stored value are synchronized on the instance, so load, read and write never interleave.
 * Read and write failures are logged, never thrown.
 */
package t3.access.settings;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import app.utils.AppDirectories;

/**
 * The Access Manager endpoint. An administrator can fix it by policy with the Java system property
 * {@value #POLICY_PROPERTY}; otherwise it is the URL the user entered, kept in
 * {@value #FILE_NAME} in the application data folder.
 */
public final class AccessManagerSettings {

    static final String POLICY_PROPERTY = "3t.accessManager.url";
    static final String FILE_NAME = "access-manager.properties"; //$NON-NLS-1$
    private static final String SERVER_URL_KEY = "serverUrl";

    private static final AccessManagerSettings INSTANCE = new AccessManagerSettings();

    private String serverUrl;
    /**
     * Set before the file is read, so a missing or unreadable file is tried only once until load()
     * is called again.
     */
    private boolean loaded;

    private AccessManagerSettings() {
    }

    public static AccessManagerSettings getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the stored endpoint (again).
     */
    public synchronized void load() {
        loaded = true;
        Path file = file();
        // When the file is missing, the value already in memory stays as it was.
        if (file == null || !Files.isRegularFile(file)) {
            return;
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
            // A blank value reads as null, so an empty serverUrl entry in the file means no
            // endpoint.
            serverUrl = StringUtils.trimToNull(properties.getProperty(SERVER_URL_KEY));
        } catch (IOException e) {
            Logger.error(e, "Could not read the Access Manager settings from {}", file);
        }
    }

    /**
     * The endpoint set by policy, else the stored one; null when there is none.
     */
    public synchronized String getServerUrl() {
        // The policy is checked before any file access, so with a policy set the file is never
        // read.
        if (isConfigured()) {
            return policyUrl();
        }
        if (!loaded) {
            load();
        }
        return serverUrl;
    }

    /**
     * Stores the endpoint the user chose (a policy endpoint still wins).
     */
    public synchronized void setServerUrl(String url) {
        serverUrl = StringUtils.trimToNull(url);
        loaded = true;
        Path file = file();
        if (file == null) {
            return;
        }
        Properties properties = new Properties();
        // Storing null writes a file without the key, which a later load() turns back into null.
        if (serverUrl != null) {
            properties.setProperty(SERVER_URL_KEY, serverUrl);
        }
        try {
            // If writing fails, the new value still stays in memory for this run.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                properties.store(writer, "Access Manager");
            }
        } catch (IOException e) {
            Logger.error(e, "Could not write the Access Manager settings to {}", file);
        }
    }

    /**
     * True when the endpoint is fixed by policy, so the user can't change it.
     */
    public boolean isConfigured() {
        // Not synchronized; it reads the system property on every call, so a property set at
        // runtime takes effect at the next call.
        return StringUtils.isNotBlank(policyUrl());
    }

    private static String policyUrl() {
        return StringUtils.trimToNull(System.getProperty(POLICY_PROPERTY));
    }

    private static Path file() {
        return AppDirectories.resolveAppDataFile(FILE_NAME);
    }
}
