package t3.utils.sqlexport;

/**
 * The parts of a migration unit's target whose change its editor is told about.
 */
public enum ExportTarget {
    /** The database (schema or catalog) the tables are created in. */
    TargetDatabase,
    /** The name of the script file of the unit. */
    TargetFilePath
}
