/*
 * Update kinds; DataCapture.start picks a matching step converter for each of them.
 */
package t3.capture;

public enum UpdateType {
    FieldRemove,
    FieldUpdate,
    FieldRename,
    ArrayFieldInsert,
    ArrayFieldRemove,
    ArrayFieldRename,
    Some,
    SomeQuery
}
