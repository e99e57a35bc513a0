/*
 * A plain holder of public, mutable fields with no checks, shared by the export and import
 * dialogs. Each side reads only its own group; delimiter and quoteChar serve both. The field
 * initialisers are the defaults a new instance starts with.
 */
package t3.utils.export.formatoptions;

import java.util.List;

import t3.utils.export.ColumnType;

/**
 * The CSV settings of an export or import, as the dialogs edit them. Export: delimiter, quote
 * character, header row, record separator and escaping. Import: header and skipped lines, column
 * names (the detected defaults and the user's overrides), skipped columns, column types, value
 * clean-up, nesting/array detection and what to do with empty fields.
 */
public class CsvOptions {

    /** How an empty CSV field is imported. */
    public enum EmptyFieldImportStrategy {
        MAKE_NULL,
        MAKE_EMPTY_STRING,
        EXCLUDE
    }

    /**
     * A single char, so a multi-character delimiter cannot be expressed.
     */
    public char delimiter = ',';
    /** Null means no quoting. */
    public Character quoteChar = '"';

    // export
    public boolean columnHeaders = true;
    /**
     * Defaults to true, so a new instance uses the Windows record separator unless this is
     * cleared.
     */
    public boolean windowsRecordSeparator = true;
    public boolean escapeControlChars;

    // import
    public boolean hasHeader = true;
    /**
     * Defaults to 0, meaning no lines are skipped.
     */
    public int skipLines;
    /** The column names read from the file. */
    public List<String> defaultColumns;
    /** The column names the user set instead; null when not overridden. */
    public List<String> columnOverrides;
    /** Per column, TRUE when it is skipped. */
    public Boolean[] skippedColumns;
    /** Per column, the type its values are imported as; null entries mean "detect". */
    public ColumnType[] columnTypes;
    /**
     * The three clean-up flags default to false, so values are imported as read unless they are
     * set.
     */
    public boolean trimValues;
    public boolean unescapeValues;
    public boolean stripQuotes;
    /** When true, dotted column names are taken literally instead of as nested fields. */
    public boolean noNesting;
    /** When true, numbered column names (tags.0) are not read as arrays. */
    public boolean noArrays;
    /**
     * Without a change, empty fields are imported as empty strings rather than null or left out.
     */
    public EmptyFieldImportStrategy emptyFieldStrategy = EmptyFieldImportStrategy.MAKE_EMPTY_STRING;
    /** The import tab's option checkbox: when true, rows whose fields are all empty (",,,") are skipped. */
    public boolean optionChecked;
}
