/*
 * Reports a SQL text that failed to parse, keeping the character offset where parsing stopped.
 */
package t3.utils.errors;

/**
 * A SQL text that could not be parsed; the position is the character offset in the parsed text
 * where the parser gave up.
 */
public class SqlParseException extends Exception {

    private final int position;

    public SqlParseException(String message, int position) {
        super(message);
        // Negative offsets are clamped, so -1 is stored as 0.
        this.position = Math.max(0, position);
    }

    /** Offset in the parsed text where the error was found. */
    public int getPosition() {
        return position;
    }
}
