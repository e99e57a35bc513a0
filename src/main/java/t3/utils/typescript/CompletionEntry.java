/*
 * Immutable holder of one completion: its name, kind and modifiers, as LanguageService reads them
 * from the host script's JSON.
 */
package t3.utils.typescript;

/**
 * A name the TypeScript language service offers at a position.
 */
public final class CompletionEntry {

    private final String name;
    private final String kind;
    /**
     * Empty rather than null when built by LanguageService, since the host script turns missing
     * modifiers into an empty string.
     */
    private final String kindModifiers;

    public CompletionEntry(String name, String kind, String kindModifiers) {
        this.name = name;
        this.kind = kind;
        this.kindModifiers = kindModifiers;
    }

    public String getName() {
        return name;
    }

    /** E.g. "function", "method", "var", "keyword". */
    public String getKind() {
        return kind;
    }

    /** Comma-separated modifiers, e.g. "declare". */
    public String getKindModifiers() {
        return kindModifiers;
    }
}
