/*
 * Only a count of exactly 1 picks the singular; 0 and negative counts pick the plural.
 */
package app.eldanex.gui;

/**
 * A status message in its singular and plural form, e.g. "Copy index failed" / "Copying indexes
 * failed"; the form is chosen by the number of items.
 */
record PhaseMessage(String singular, String plural) {

    String format(int count) {
        return count == 1 ? singular : plural;
    }
}
