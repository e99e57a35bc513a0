/*
 * Pairs the licence in force with a snapshot of it, and replaces a null for either one with the
 * shared NONE instance, so neither getter ever returns null.
 */
package t3.common.core;

import t3.common.license.DisplayInfoProvider;

/**
 * The licence in force: the provider that describes it and the snapshot taken when it was last
 * validated.
 */
public final class LicenseRecord {
    private final DisplayInfoProvider licenseInfo;
    private final DisplayInfoProvider snapshot;

    public LicenseRecord(DisplayInfoProvider licenseInfo, DisplayInfoProvider snapshot) {
        // The checks below compare with NONE by identity, so this step lets getLicenseInfoOrNull
        // and isLicenseActive treat a missing licence the same as NONE.
        this.licenseInfo = licenseInfo == null ? DisplayInfoProvider.NONE : licenseInfo;
        this.snapshot = snapshot == null ? DisplayInfoProvider.NONE : snapshot;
    }

    /**
     * The current licence; NONE when no licence is set.
     */
    public DisplayInfoProvider getLicenseInfo() {
        return licenseInfo;
    }

    /**
     * The current licence, or null when no licence is set.
     */
    public DisplayInfoProvider getLicenseInfoOrNull() {
        return licenseInfo == DisplayInfoProvider.NONE ? null : licenseInfo;
    }

    /**
     * True when a licence is set and its status is valid.
     */
    public boolean isLicenseActive() {
        return licenseInfo != DisplayInfoProvider.NONE && licenseInfo.getStatus().isValid();
    }

    public DisplayInfoProvider getSnapshot() {
        return snapshot;
    }
}
