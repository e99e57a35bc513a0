/*
 * Holds the path as an ordered list of names, which toString joins, for example "local / shop /
 * orders".
 */
package t3.utils.paths;

import java.util.List;

/**
 * Where the selection of a view lies, as names from the outside in (connection, database,
 * collection, field path ...).
 */
public record SelectionPath(List<String> segments) {

    @Override
    public String toString() {
        return String.join(" / ", segments);
    }
}
