/*
 * Lazily creates one shared instance on the first getInstance call and returns it on later calls;
 * its status is always DefaultLicenseStatus.INSTANCE.
 */
package t3.common.license.status;

import t3.common.license.DefaultLicenseStatus;
import t3.common.license.DisplayInfoProvider;

public class LicenseStatusProvider {
    private static LicenseStatusProvider instance;
    private final DefaultLicenseStatus status = DefaultLicenseStatus.INSTANCE;

    private LicenseStatusProvider() {}

    public static LicenseStatusProvider getInstance() {
        if (instance == null) {
            instance = new LicenseStatusProvider();
        }
        return instance;
    }

    public DisplayInfoProvider getStatus() {
        return status;
    }
}
