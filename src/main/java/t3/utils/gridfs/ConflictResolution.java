/*
 * Lists four ways to settle a conflict: create a copy, overwrite, skip or break.
 */
package t3.utils.gridfs;

public enum ConflictResolution {
    CREATE_COPY, OVERWRITE, SKIP, BREAK
}
