/*
 * Immutable holder of a name's signature and documentation. Each is an array of display parts that
 * LanguageService builds from the host script's JSON.
 */
package t3.utils.typescript;

/**
 * The signature and documentation of an offered name.
 */
public final class CompletionEntryDetails {

    private final String name;
    private final SymbolDisplayPart[] displayParts;
    private final SymbolDisplayPart[] documentation;

    public CompletionEntryDetails(String name, SymbolDisplayPart[] displayParts, SymbolDisplayPart[] documentation) {
        this.name = name;
        // Null arrays become empty ones, so callers can always iterate both without checking for
        // null.
        this.displayParts = displayParts == null ? new SymbolDisplayPart[0] : displayParts;
        this.documentation = documentation == null ? new SymbolDisplayPart[0] : documentation;
    }

    public String getName() {
        return name;
    }

    public SymbolDisplayPart[] getDisplayParts() {
        return displayParts;
    }

    public SymbolDisplayPart[] getDocumentation() {
        return documentation;
    }
}
