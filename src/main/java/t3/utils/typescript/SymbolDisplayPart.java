/*
 * Immutable pair of a text and its kind; a symbol's full display text is its parts' texts joined
 * in order.
 */
package t3.utils.typescript;

/**
 * One part of a symbol's display text, e.g. a parameter name or punctuation.
 */
public final class SymbolDisplayPart {

    private final String text;
    private final String kind;

    public SymbolDisplayPart(String text, String kind) {
        this.text = text;
        this.kind = kind;
    }

    public String getText() {
        return text;
    }

    /** The part's kind, e.g. "methodName", "parameterName", "punctuation". */
    public String getKind() {
        return kind;
    }
}
