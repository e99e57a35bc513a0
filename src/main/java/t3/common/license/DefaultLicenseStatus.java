/*
 * A stateless singleton that forwards each call to AppRuntime.getLicenseInfo() at the moment of
 * the call, so a reference kept elsewhere follows later licence changes. Defaults built on
 * getStatus and getEdition, such as isValid or isPremium, follow as well. Defaults that are not
 * forwarded, such as isProofOfConcept, keep the interface's answer of false.
 */
package t3.common.license;

import app.utils.AppRuntime;
import app.utils.Edition;

/**
 * The licence status shown to the user: always answers for the licence in force at the moment
 * of asking (see {@link AppRuntime#getLicenseInfo()}).
 */
public final class DefaultLicenseStatus implements DisplayInfoProvider {

    public static final DefaultLicenseStatus INSTANCE = new DefaultLicenseStatus();

    private DefaultLicenseStatus() {
    }

    /**
     * Looked up again on every call; nothing is cached here.
     */
    private static DisplayInfoProvider current() {
        return AppRuntime.getLicenseInfo();
    }

    @Override
    public Status getStatus() {
        return current().getStatus();
    }

    @Override
    public Edition getEdition() {
        return current().getEdition();
    }

    @Override
    public boolean isTrial() {
        return current().isTrial();
    }

    @Override
    public boolean isTrialUsed() {
        return current().isTrialUsed();
    }

    @Override
    public boolean isLocked() {
        return current().isLocked();
    }

    @Override
    public boolean isManaged() {
        return current().isManaged();
    }

    @Override
    public String getDisplayInfoString() {
        return current().getDisplayInfoString();
    }
}
