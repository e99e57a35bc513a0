/*
 * Lists the default _id kinds, from none through generated values and their string forms.
 */
package t3.utils.settings.model;

/**
 * The _id a new document gets by default when the user inserts it.
 */
public enum DefaultIdType {
    /** No _id; the user enters it. */
    NONE,
    OBJECT_ID,
    UUID,
    STRING_OBJECT_ID,
    STRING_UUID
}
