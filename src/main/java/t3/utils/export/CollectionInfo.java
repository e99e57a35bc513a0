/*
 * Carries the export settings as immutable values. Most are read directly as public final fields;
 * the default path and the file placeholder are read through getters. The constructor puts
 * defaults in place of missing values for two of them, so readers need no null checks there.
 */
package t3.utils.export;

/**
 * The export defaults edited in the export settings dialog: default target folder and file name
 * (with placeholders), the replacement of OS-reserved characters, the cursor timeout, the target
 * update mode and which optional panels the export units show.
 */
public class CollectionInfo {

    private final String defaultPath;
    private final String defaultFilePlaceholder;
    public final String invalidCharReplacement;
    public final boolean cursorTimeoutDisabled;
    public final boolean showIncrementalOptions;
    public final TargetUpdateMode targetUpdateMode;
    public final boolean showDataMaskingOptions;

    public CollectionInfo(String defaultPath, String invalidCharReplacement, boolean cursorTimeoutDisabled,
            String defaultFilePlaceholder, boolean showIncrementalOptions, TargetUpdateMode targetUpdateMode,
            boolean showDataMaskingOptions) {
        this.defaultPath = defaultPath;
        // Null values are replaced here and for targetUpdateMode below, so those two fields are
        // never null. The path and placeholder are stored as given and may stay null.
        this.invalidCharReplacement = invalidCharReplacement == null ? "_" : invalidCharReplacement;
        this.cursorTimeoutDisabled = cursorTimeoutDisabled;
        this.defaultFilePlaceholder = defaultFilePlaceholder;
        this.showIncrementalOptions = showIncrementalOptions;
        this.targetUpdateMode = targetUpdateMode == null ? TargetUpdateMode.ASK_NEXT_TIME : targetUpdateMode;
        this.showDataMaskingOptions = showDataMaskingOptions;
    }

    /** The folder new export units write to. */
    public String getDefaultPath() {
        return defaultPath;
    }

    /** The default file name of new file-based units; empty or null means the source's name. */
    public String getDefaultFilePlaceholder() {
        return defaultFilePlaceholder;
    }
}
