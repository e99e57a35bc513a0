package t3.utils.settings.keys;

/**
 * Preferences that choose between variants ("A", "B") of a part of the program; read with
 * AppSettings.getValue, "" when none is stored.
 */
public enum PrefKey {
    /** Variant of the feature tours shown in the SQL tab ("A": none). */
    FeatureTour,
    /** Variant of the global toolbar and Help menu ("B": support links in the Help menu). */
    GlobalToolbar
}
