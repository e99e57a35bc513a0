package t3.utils.completion;

import java.util.Set;

/**
 * Kinds of TypeScript completion entries.
 */
final class CompletionKinds {

    /** Entry kinds that are called, so they are shown and inserted with parentheses. */
    static final Set<String> FUNCTION_KINDS = Set.of("function", "method", "constructor", "local function");

    private CompletionKinds() {
    }
}
