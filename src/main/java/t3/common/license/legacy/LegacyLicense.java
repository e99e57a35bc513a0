package t3.common.license.legacy;

import t3.common.license.DisplayInfoProvider;

/**
 * A licence that comes from a key registered on this machine, not from the user's account.
 */
public interface LegacyLicense extends DisplayInfoProvider {

    /**
     * The name the key was issued to.
     */
    String getLicensee();
}
