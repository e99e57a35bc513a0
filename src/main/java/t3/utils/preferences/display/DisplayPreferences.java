/*
 * Single holder that reads display flags for the document views from the application settings on
 * each call.
 */
package t3.utils.preferences.display;

import t3.utils.settings.AppSettings;

/**
 * Display preferences of the document views.
 */
public final class DisplayPreferences {

    private static final DisplayPreferences INSTANCE = new DisplayPreferences();

    private DisplayPreferences() {
    }

    public static DisplayPreferences getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the JSON view shortens nested objects and arrays (besides binary values); the
     * "cutOffNestedValues" setting, off by default.
     */
    public boolean getCutOffNestedValues() {
        // Nothing is cached here, so a changed setting is seen on the next call; a missing flag
        // counts as false.
        return AppSettings.getInstance().getPreferences().getFlag("cutOffNestedValues", false);
    }
}
