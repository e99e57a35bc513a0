/*
 * String constants for the placeholders an export file name may contain; the class only holds
 * constants.
 */
package t3.utils.filename.placeholder;

/**
 * The placeholders a file name of an export unit may hold; they are replaced when the unit runs.
 */
public final class Placeholders {

    /** The name of the exported source (collection, database...). */
    public static final String EXPORT_SOURCE = "${source}";
    /** The date and time of the run, yyyy-MM-dd_HH-mm-ss. */
    public static final String DATETIME = "${datetime}";
    /** The date of the run, yyyy-MM-dd. */
    public static final String DATE = "${date}";
    /** The time of the run, HH-mm-ss. */
    public static final String TIME = "${time}";

    /**
     * Private, so no instance is ever made.
     */
    private Placeholders() {
    }
}
