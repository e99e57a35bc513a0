/*
 * Holds the completed achievements in a synchronized EnumSet; initialize loads the stored names
 * from the settings preferences, and getProgress returns a copy.
 */
package t3.utils.achievements;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.pmw.tinylog.Logger;

import t3.eldanex.gui.quickstart.AchievementType;
import t3.utils.settings.AppSettings;

/**
 * The features (achievements) the user has tried, as the Quickstart page counts them; kept with
 * the application settings.
 */
public enum AchievementTracker {
    INSTANCE;

    static final String KEY = "achievements";

    /**
     * Single adds and reads are synchronized, but copying iterates, so getProgress locks the set
     * itself.
     */
    private final Set<AchievementType> completed = Collections.synchronizedSet(EnumSet.noneOf(AchievementType.class));

    /** Reads the achievements recorded in earlier runs. */
    public void initialize() {
        Set<String> stored = AppSettings.getInstance().prefs().get(KEY);
        if (stored == null) {
            return;
        }
        for (String name : stored) {
            try {
                // Names with no matching constant are logged and skipped, so one stale name does
                // not stop the rest from loading.
                completed.add(AchievementType.valueOf(name));
            } catch (IllegalArgumentException e) {
                Logger.debug("Unknown achievement {} ignored", name);
            }
        }
    }

    /** The achievements completed so far (a copy). */
    public Set<AchievementType> getProgress() {
        synchronized (completed) {
            // EnumSet.copyOf throws on an empty collection that is not an EnumSet, hence the empty
            // branch; holding the lock keeps the copy consistent during concurrent adds.
            return completed.isEmpty() ? EnumSet.noneOf(AchievementType.class) : EnumSet.copyOf(completed);
        }
    }
}
