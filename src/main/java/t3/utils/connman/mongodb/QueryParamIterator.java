/*
 * Splits the query of the iterable's connection string once, in the constructor, and then hands
 * out one decoded key/value entry for each non-empty part. The index always rests on the next
 * non-empty part, so hasNext is a plain bound check. A null or empty query yields no entries.
 */
package t3.utils.connman.mongodb;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Walks the options of a connection string's query ("a=1&b=2"), giving each as a key/value entry
 * with both parts URL-decoded. Empty parts between separators are skipped; an option without '='
 * has an empty value. Both '&' and ';' separate options.
 */
class QueryParamIterator implements Iterator<Map.Entry<String, String>> {

    private final String[] parts;
    private int index;

    QueryParamIterator(QueryParamIterable iterable) {
        String query = iterable.connString.query;
        // A query such as "&a=1;;b" splits to "", "a=1", "" and "b", giving the entries (a, 1) and
        // (b, ""). split drops only trailing empty parts, so the leading and middle ones are left
        // for skipEmpty to pass over.
        this.parts = query == null || query.isEmpty() ? new String[0] : query.split("[&;]");
        skipEmpty();
    }

    private void skipEmpty() {
        while (index < parts.length && parts[index].isEmpty()) {
            index++;
        }
    }

    @Override
    public boolean hasNext() {
        return index < parts.length;
    }

    @Override
    public Map.Entry<String, String> next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        String part = parts[index++];
        skipEmpty();
        int eq = part.indexOf('=');
        String key = eq < 0 ? part : part.substring(0, eq);
        String value = eq < 0 ? "" : part.substring(eq + 1);
        return new AbstractMap.SimpleImmutableEntry<>(decode(key), decode(value));
    }

    private static String decode(String text) {
        // URLDecoder turns '+' into a space and throws IllegalArgumentException on a malformed %
        // escape, which then propagates out of next.
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
