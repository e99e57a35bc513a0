/*
 * Immutable result of a completion request, built by LanguageService.getCompletions from the host
 * script's JSON. It holds the offered entries in the order they arrived, plus the global-scope
 * flag.
 */
package t3.utils.typescript;

import java.util.List;

/**
 * The names the TypeScript language service offers at a position.
 */
public final class CompletionInfo {

    private final List<CompletionEntry> entries;
    private final boolean globalCompletion;

    public CompletionInfo(List<CompletionEntry> entries, boolean globalCompletion) {
        this.entries = entries;
        this.globalCompletion = globalCompletion;
    }

    public List<CompletionEntry> getEntries() {
        return entries;
    }

    /** True when the names are those of the global scope (not members of a value). */
    public boolean isGlobalCompletion() {
        return globalCompletion;
    }
}
