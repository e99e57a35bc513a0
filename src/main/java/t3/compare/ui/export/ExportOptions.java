/*
 * Plain mutable settings for CSV export with usable defaults: comma delimiter, double-quote
 * quoting, the platform line separator, missing fields described and strings written unquoted. The
 * field list starts empty, so no columns are set until paths are added.
 */
package t3.compare.ui.export;

import java.util.ArrayList;
import java.util.List;

/**
 * How compared document pairs are written as CSV: to a file or the clipboard, the CSV format, the fields written
 * (one source and one target column each), and how missing or string values are written.
 */
public class ExportOptions {

    /** Write to the clipboard instead of fileName. */
    public boolean toClipboard;
    public String fileName;
    /**
     * Defaults to the platform's own line separator, so the same options give different line
     * endings on different systems unless this is set.
     */
    public String recordSeparator = System.lineSeparator();
    public char delimiter = ',';
    public char quoteChar = '"';
    /** The field paths written, in column order. */
    public List<String> fields = new ArrayList<>();
    /** Write "No source field matched" (or target) instead of "null" for a field one side lacks. */
    public boolean describeMissing = true;
    /** Write strings without their quotes. */
    public boolean plainStrings = true;
}
