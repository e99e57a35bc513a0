/*
 * Classifies a scope list, innermost entry last, to tell whether a position is an object literal
 * key or value.
 */
package t3.utils.completion;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public enum ScopeType {
    Parenthesis,
    Bracket,
    Brace,

    Comma,
    Colon;

    private static final Set<ScopeType> BLOCK_SCOPE_TYPES;

    static {
        BLOCK_SCOPE_TYPES = new HashSet<>(Arrays.asList(Parenthesis, Bracket, Brace));
    }

    /**
     * Looks only at the last Parenthesis, Bracket or Brace and ignores Comma and Colon; e.g.
     * [Parenthesis, Brace, Comma] counts as an object scope, [Brace, Bracket] does not, and an
     * empty list gives false.
     */
    public static boolean isObjectLiteralScope(List<ScopeType> scope) {
        ScopeType bs = scope.stream().filter(BLOCK_SCOPE_TYPES::contains).reduce((a, b) -> b).orElse(null);
        return Brace.equals(bs);
    }

    public static boolean isElementObjectLiteralKey(List<ScopeType> scope) {
        ScopeType bs = scope.stream().reduce((a, b) -> b).orElse(null);
        return isObjectLiteralScope(scope)
                &&
                (Brace.equals(bs) // `{_`
                        || Comma.equals(bs) // `{name: 5, _`
                );
    }

    public static boolean isElementObjectLiteralField(List<ScopeType> scope) {
        ScopeType bs = scope.stream().reduce((a, b) -> b).orElse(null);
        return isObjectLiteralScope(scope)
                && Colon.equals(bs); // `{field: _`
    }
}
