/*
 * Adds to expiring licence info a default isExpired that asks the licence status.
 */
package t3.common.licensing.legacy;

import t3.common.license.info.ExpiringLicenseInfo;

/**
 * A registered licence key with an end date; after it the key no longer counts.
 */
public interface LicenseWithExpiry extends ExpiringLicenseInfo {

    default boolean isExpired() {
        return getStatus().isExpired();
    }
}
