/*
 * An enum with a single constant, DEFAULT, so every user-added field takes its type from the
 * values written to it.
 */
package t3.utils.sqlexport.model;

/**
 * The type of a field added by the user to a schema (data masking, migration mapping): DEFAULT means it takes the
 * type of the values written to it.
 */
public enum FieldType2 {
    DEFAULT
}
