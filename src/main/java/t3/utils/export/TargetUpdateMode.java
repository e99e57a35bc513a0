/*
 * Lists the choices for whether a target path follows its source's changes.
 */
package t3.utils.export;

/**
 * Whether an export unit's target path follows its source when the source changes: ask each
 * time, always update it, or never.
 */
public enum TargetUpdateMode {
    ASK_NEXT_TIME,
    ALWAYS_UPDATE,
    NEVER_UPDATE
}
