/*
 * Holds one line of text for an import summary; toString returns it unchanged, so a list of
 * entries shows the text directly.
 */
package t3.utils.export.units;

/**
 * One line of the summary of a SQL import, shown under its task header.
 */
public class SummaryEntry {

    public final String description;

    public SummaryEntry(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
