/*
 * Tries a case-insensitive prefix match first. If that fails, it falls back to a hump match that
 * walks the part and the name side by side.
 */
package t3.eldanex.mongodb.util.matching;

/**
 * Matches a typed part against a name the way completion lists do: the name starts with the part
 * (case ignored), or the part's letters start the name's camel-case humps in order (e.g.
 * {@code gCN} matches {@code getCollectionNames}).
 */
public final class NameMatcher {

    private NameMatcher() {
    }

    public static boolean matches(String part, String name) {
        // A null or empty part matches any name, even null.
        if (part == null || part.isEmpty()) {
            return true;
        }
        if (name == null) {
            return false;
        }
        if (name.regionMatches(true, 0, part, 0, part.length())) {
            return true;
        }
        return camelMatches(part, name);
    }

    private static boolean camelMatches(String part, String name) {
        // n is the index in name at which the next part character must be found.
        int n = 0;
        for (int p = 0; p < part.length(); p++) {
            char c = part.charAt(p);
            if (p == 0) {
                if (Character.toLowerCase(name.charAt(0)) != Character.toLowerCase(c)) {
                    return false;
                }
                n = 1;
                continue;
            }
            // An uppercase character jumps to its next exact occurrence at or after n. For
            // example, gCN on getCollectionNames finds g at 0, C at 3 and N at 13.
            if (Character.isUpperCase(c)) {
                int hump = -1;
                for (int i = n; i < name.length(); i++) {
                    if (name.charAt(i) == c) {
                        hump = i;
                        break;
                    }
                }
                if (hump < 0) {
                    return false;
                }
                n = hump + 1;
            } else {
                // Any other character must be the very next name character, compared in lower
                // case, so gCol also matches getCollectionNames but gCl does not.
                if (n >= name.length() || Character.toLowerCase(name.charAt(n)) != c) {
                    return false;
                }
                n++;
            }
        }
        return true;
    }
}
