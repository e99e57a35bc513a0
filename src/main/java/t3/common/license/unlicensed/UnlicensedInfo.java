package t3.common.license.unlicensed;

import t3.common.license.DisplayInfoProvider;

/**
 * Licence information of an installation used without a commercial licence (e.g. the community
 * edition); it carries the user's contact details.
 */
public interface UnlicensedInfo extends DisplayInfoProvider {
}
