/*
 * Builds the upgrade prompt for a feature from its name and the display names of the editions that
 * enable it.
 */
package app.utils.gui;

import java.util.function.Function;

import app.utils.Edition;
import app.utils.Feature;
import app.utils.Localizer;

/**
 * Texts that tell the user which editions a feature needs.
 */
public final class FeatureMessages {

    private FeatureMessages() {
    }

    /**
     * E.g. "SQL Import is available in the Pro, Enterprise and Ultimate editions. Upgrade to use it."
     *
     * @param where the place the message is shown (e.g. "import-wizard"); not part of the text
     */
    public static String upgradeMessage(Feature feature, String where) {
        // A null feature gives an empty message rather than an exception.
        if (feature == null) {
            return "";
        }
        // Edition names are joined by Localizer.joinWithOr; the cast fixes the mapping's type as
        // Function<Edition, String>.
        String editions = Localizer.joinWithOr(feature.getEnablingEditions(),
                (Function<Edition, String>) Edition::getFullAppDisplayString);
        return feature.getFeature() + " is only available in " + editions + ". Upgrade to use it.";
    }
}
