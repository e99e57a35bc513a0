/*
 * Checked exception carrying a position in the text; the at factory turns a raw offset into a line
 * and column by scanning the text up to that offset.
 */
package t3.utils.parsing;

/**
 * Text that should hold mongo shell JSON can't be read. Carries where reading stopped: the
 * character offset and its 1-based line and column.
 */
public class JsonParseException2 extends Exception {
    private static final long serialVersionUID = 1L;

    private final int offset;
    private final int line;
    private final int column;

    public JsonParseException2(String message, int offset, int line, int column) {
        super(message);
        this.offset = offset;
        this.line = line;
        this.column = column;
    }

    public JsonParseException2(String message, int offset, int line, int column, Throwable cause) {
        this(message, offset, line, column);
        // The cause is attached after construction, because the delegated constructor has no cause
        // parameter.
        initCause(cause);
    }

    /**
     * Builds the exception for an offset into the given text, working out its line and column.
     */
    public static JsonParseException2 at(String text, int offset, String message, Throwable cause) {
        // Clamps the offset into 0 to the text length and treats null text as length 0, so the
        // scan never reads it; getOffset reports this clamped value.
        final int end = Math.max(0, Math.min(offset, text == null ? 0 : text.length()));
        int line = 1;
        int column = 1;
        for (int i = 0; i < end; i++) {
            if (text.charAt(i) == '\n') {
                line++;
                column = 1;
            } else {
                column++;
            }
        }
        return new JsonParseException2(message, end, line, column, cause);
    }

    public int getOffset() {
        return offset;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }
}
