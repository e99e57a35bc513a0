package t3.common.license.info;

import java.time.LocalDate;

import t3.common.license.DisplayInfoProvider;

/**
 * A licence with a last day.
 */
public interface ExpiringLicenseInfo extends DisplayInfoProvider {

    /**
     * The last day of the licence, or null when it does not expire.
     */
    LocalDate getExpiryDate();
}
