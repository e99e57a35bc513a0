/*
 * SchemaTab switches on every constant, both for its label and its query.
 */
package t3.eldanex.gui.schema;

/**
 * How the documents of a scan are chosen: the first 200 (quick), all of them, the first, last or a random N, or
 * none at all.
 */
public enum ScanMethod {
    QUICK,
    FULL,
    FIRST,
    LAST,
    RANDOM,
    DO_NOT_SCAN
}
