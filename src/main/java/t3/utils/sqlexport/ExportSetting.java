package t3.utils.sqlexport;

/**
 * The settings of a migration to SQL whose change listeners are told about.
 */
public enum ExportSetting {
    /** Whether the export goes to a live database or to script files. */
    ExportToServer,
    /** The SQL connection of the target database. */
    TargetConnectionId,
    /** The folder the script files are written to. */
    TargetDirectoryPath,
    /** The SQL dialect. */
    TargetSqlFormat,
    /** The options of the key mapping (which field keys the root table). */
    KeyMapping,
    /** The defaults of new mappings. */
    MappingDefaults
}
