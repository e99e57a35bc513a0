/*
 * Adds to the display info the licensed company name and the included SupportTier.
 */
package t3.common.license.support;

import t3.common.license.DisplayInfoProvider;

/**
 * Licence information that comes with support: the licensed company and the support tier.
 */
public interface SupportLicense extends DisplayInfoProvider {

    String getCompany();

    SupportTier getSupportTier();
}
