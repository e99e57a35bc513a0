/*
 * Holds build facts taken from a jar manifest's main attributes. read fills the fields from an
 * Attributes object, and the getters hand them out. getInstallationDate and getInstallation supply
 * fallbacks when a value is missing or can't be parsed. The setters let callers override the
 * version, date and key after reading.
 */
package t3.common.core.jar;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.jar.Attributes;

import t3.utils.connman.version.PlainVersion;

/**
 * Build facts read from the application jar's manifest: version, installation date, edition kind
 * and the licence key supplied with the build.
 */
public final class AppManifest {
    static final String VERSION = "Implementation-Version";
    static final String INSTALLATION_DATE = "Installation-Date";
    static final String REQUIRES_LICENSE = "Requires-License";
    static final String TRIAL_EDITION = "Trial-Edition";
    static final String UPDATE_UNSUPPORTED = "Update-Unsupported";
    static final String LICENSE_KEY = "License-Key";
    static final String PREFERENCES = "Preferences";

    private String version;
    private Instant installationDate;
    /**
     * Defaults to true, so a build whose manifest has no Requires-License attribute still needs a
     * licence.
     */
    private boolean requiresLicense = true;
    private boolean trialEdition;
    private boolean updateUnsupported;
    private String licenseKey;
    private String preferences;

    /**
     * Takes the values present in the manifest's main attributes; absent ones keep their defaults.
     */
    public void read(Attributes attributes) {
        version = attributes.getValue(VERSION);
        final String date = attributes.getValue(INSTALLATION_DATE);
        // An absent date leaves any earlier value in place. A date that is present but is not an
        // ISO-8601 instant such as the ...Z form clears it, so getInstallationDate then falls back
        // to now.
        if (date != null) {
            try {
                installationDate = Instant.parse(date);
            } catch (DateTimeParseException e) {
                installationDate = null;
            }
        }
        // Overwritten only when present. Boolean.parseBoolean is true only for "true" in any
        // letter case, so "yes" gives false.
        if (attributes.getValue(REQUIRES_LICENSE) != null) {
            requiresLicense = Boolean.parseBoolean(attributes.getValue(REQUIRES_LICENSE));
        }
        // Unlike Requires-License, these reset to false when absent, because parseBoolean(null) is
        // false.
        trialEdition = Boolean.parseBoolean(attributes.getValue(TRIAL_EDITION));
        updateUnsupported = Boolean.parseBoolean(attributes.getValue(UPDATE_UNSUPPORTED));
        // The version, key and preferences are overwritten with null when their attribute is
        // absent.
        licenseKey = attributes.getValue(LICENSE_KEY);
        preferences = attributes.getValue(PREFERENCES);
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * The installation date, or now when the manifest names none.
     */
    public Instant getInstallationDate() {
        // Evaluated on each call, so with no stored date two calls return different instants.
        return installationDate == null ? Instant.now() : installationDate;
    }

    public void setInstallationDate(Instant installationDate) {
        this.installationDate = installationDate;
    }

    /**
     * The installed version as major.minor.patch; 0.0.0 when the version string can't be parsed.
     */
    public PlainVersion getInstallation() {
        return PlainVersion.fromString(version).orElse(PlainVersion.of(0, 0, 0));
    }

    public boolean requiresLicense() {
        return requiresLicense;
    }

    public boolean isTrialEdition() {
        return trialEdition;
    }

    public boolean isUpdateUnsupported() {
        return updateUnsupported;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    /**
     * The preferences page to open first, as named by the manifest; null for the default.
     */
    public String getPreferences() {
        return preferences;
    }

    @Override
    public String toString() {
        // The licence key and the preferences page are left out of this text.
        return "AppManifest[version=" + version + ", installationDate=" + installationDate
                + ", requiresLicense=" + requiresLicense + ", trialEdition=" + trialEdition
                + ", updateUnsupported=" + updateUnsupported + "]";
    }
}
