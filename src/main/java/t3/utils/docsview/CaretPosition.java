package t3.utils.docsview;

/**
 * Where the caret is placed when a document opens in the JSON editor (0-based line and column).
 */
public record CaretPosition(int line, int column) {
}
