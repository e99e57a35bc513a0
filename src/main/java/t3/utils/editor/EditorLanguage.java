package t3.utils.editor;

/**
 * The language a text editor highlights, validates and completes.
 */
public enum EditorLanguage {
    /** JSON with the mongo shell's constructors (ObjectId(...), ISODate(...), ...). */
    JAVA_JSON,
    /** SQL statements (the SQL tab and SQL queries). */
    SQL
}
