/*
 * Holds shared kind names for completion items; functionTypes lists the kinds treated as callable.
 */
package t3.utils.completion;

import java.util.Set;

/**
 * Kinds of completion items.
 */
final class ProposalTypes {

    /** Kinds inserted with parentheses (and placed inside them when they take arguments). */
    static final Set<String> functionTypes = Set.of("function", "method", "constructor");

    private ProposalTypes() {
    }
}
