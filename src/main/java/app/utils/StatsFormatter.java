/*
 * Contract for turning a statistics document into text, with a result type that counts the lines
 * of that text.
 */
package app.utils;

import app.utils.document.DocumentField;

/**
 * Turns a statistics document (collStats, dbStats) into text for the log or a tooltip.
 */
public interface StatsFormatter {

    Formatted format(DocumentField stats);

    /** The formatted statistics: the text and how many lines it has. */
    final class Formatted {
        public final String text;
        public final int lines;

        public Formatted(String text) {
            this.text = text;
            // The line count is the number of newlines plus one: a, newline, b gives 2, a trailing
            // newline still adds a line, and the empty string gives 0.
            this.lines = text.isEmpty() ? 0 : (int) text.chars().filter(c -> c == '\n').count() + 1;
        }
    }
}
