/*
 * RestoreAction starts at NOT_DEFINED until a check decides one of the other two values.
 */
package t3.history.restore;

/**
 * What is known about restoring a history entry: not checked yet, safe to restore, or some of its
 * documents changed since.
 */
public enum ConflictStatus {
    NOT_DEFINED,
    NO_CONFLICTS,
    CONFLICTS_EXIST
}
