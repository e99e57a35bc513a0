/*
 * Builds the label in order: a null or empty licence gives "none"; otherwise "trial", else
 * "community", else the edition's display string in lower case. An invalid licence then gets a
 * dash and its status name in lower case, so an invalid trial whose status is named EXPIRED gives
 * "trial-expired". Locale.ROOT keeps the case mapping the same whatever the user's locale.
 */
package t3.eldanex.mongodb.app;

import java.util.Locale;
import java.util.function.Function;

import t3.common.license.DisplayInfoProvider;

/**
 * Names the kind of licence for telemetry: "none", "trial", "community", or the edition of a
 * paid licence (e.g. "pro"), with "-expired"/"-invalid" when it no longer counts.
 */
class LicenseTypeVisitor implements Function<DisplayInfoProvider, String> {

    @Override
    public String apply(DisplayInfoProvider license) {
        if (license == null || license.isNone()) {
            return "none";
        }
        String type = license.isTrial() ? "trial" : license.isCommunity() ? "community"
                : license.getEdition().displayString().toLowerCase(Locale.ROOT);
        if (!license.isValid()) {
            type += "-" + license.getStatus().name().toLowerCase(Locale.ROOT);
        }
        return type;
    }
}
