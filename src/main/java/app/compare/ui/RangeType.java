/*
 * Kinds of value a TypedRange can carry, from keys and null through containers to scalar and
 * special types.
 */
package app.compare.ui;

public enum RangeType {

    KEY,

    // Simple types
    NULL,

    // Container types
    ARRAY,
    OBJECT,

    BINARY_DATA,
    OBJECT_ID,
    STRING,
    SYMBOL,
    DATE,
    BOOLEAN,
    DOUBLE,
    INTEGER,
    LONG,
    UUID,
    REG_EXP,
    CODE_WITH_SCOPE,
    DB_REF,
    MAX_KEY,
    MIN_KEY,
    TIMESTAMP,

    CODE;

}
