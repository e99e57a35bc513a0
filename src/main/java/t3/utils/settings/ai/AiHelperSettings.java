/*
 * Process-wide single access point for the AI helper's enabled flag, which it reads from
 * AppSettings on every call rather than caching it.
 */
package t3.utils.settings.ai;

import t3.utils.settings.AppSettings;

/**
 * The AI helper's switch from Preferences (AI Helper page), read where the helper's toolbar item
 * shows whether it is enabled.
 */
public final class AiHelperSettings {

    private static final AiHelperSettings INSTANCE = new AiHelperSettings();

    private AiHelperSettings() {
    }

    public static AiHelperSettings getInstance() {
        return INSTANCE;
    }

    /** False until the user switches the helper on in Preferences. */
    public boolean isEnabled() {
        return AppSettings.getInstance().isAiHelperEnabled();
    }
}
