/*
 * Resolves the sharing API URL, notification URL and API base path once, when the enum is first
 * used. For each one, a system property beats the bundled properties file, which beats a built-in
 * default. The getters strip one trailing slash. A failed read is rethrown unchecked, which leaves
 * the enum unusable.
 */
package sharing.model;

import com.google.common.io.CharSource;
import com.google.common.io.Resources;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public enum EldeRexConfig {
    INSTANCE;

    /**
     * Defaults used when neither the system property nor the file gives a value.
     */
    private static final String API_URL_DEFAULT = "https://team-sharing-api-test.example/";
    private static final String NOTIFICATION_URL_DEFAULT = "https://team-sharing-notification-test.example/";
    private static final String API_BASE_PATH_DEFAULT = "/TSObjects/v1";

    private final String eldeRexApiUrl;
    private final String eldeRexNotificationUrl;
    private final String eldeRexApiBasePath;

    EldeRexConfig() {
        try {
            this.eldeRexApiUrl = fromFileOrDefault("api_url", API_URL_DEFAULT);
            this.eldeRexNotificationUrl = fromFileOrDefault("notification_url", NOTIFICATION_URL_DEFAULT);
            this.eldeRexApiBasePath = fromFileOrDefault("api_base_path", API_BASE_PATH_DEFAULT);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private String fromFileOrDefault(String key, String defaultValue) throws IOException {
        // A system property 3t.teamSharing.<key> (e.g. -D3t.teamSharing.api_url=...) wins over the file.
        String override = StringUtils.stripToNull(System.getProperty("3t.teamSharing." + key));
        if (override != null) {
            return override;
        }
        return (String) ObjectUtils.defaultIfNull(this.getPropertyFromFile(key), defaultValue);
    }

    /**
     * Reloads the resource on every call, so construction reads it three times. A blank value is
     * treated as absent.
     */
    private String getPropertyFromFile(String key) throws IOException {
        return StringUtils.stripToNull(
            loadPropertiesFileInResources("t3/elderex/api/elderex_api.properties")
                .getProperty(key));
    }

    public String getEldeRexApiUrl() {
        // removeEnd drops only one slash, so "x//" becomes "x/". The default base path has no
        // trailing slash and is returned unchanged.
        return StringUtils.removeEnd(this.eldeRexApiUrl, "/");
    }

    public String getEldeRexNotificationUrl() {
        return StringUtils.removeEnd(this.eldeRexNotificationUrl, "/");
    }

    public String getEldeRexApiBasePath() {
        return StringUtils.removeEnd(this.eldeRexApiBasePath, "/");
    }

    /**
     * Reads through a UTF-8 Reader, so non-Latin-1 values load intact. Guava's getResource throws
     * IllegalArgumentException if the resource is missing, and that is not caught here.
     */
    private static Properties loadPropertiesFileInResources(String resourceName) throws IOException {
        CharSource charSource = Resources.asCharSource(Resources.getResource(resourceName), StandardCharsets.UTF_8);
        Properties properties = new Properties();
        try (Reader reader = charSource.openStream()) {
            properties.load(reader);
            return properties;
        }
    }
}
