/*
 * Holds the rows of one or more documents grouped by table, in a LinkedHashMap so that the
 * first-filled order (parents before children) survives copying and merging. Instances are not
 * changed after construction: of and merge build new maps, and readers get unmodifiable views.
 */
package t3.utils.sqlexport.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import t3.utils.sqlexport.table.Row;

/**
 * The rows made from documents, per table, in the order the tables were first filled (parents
 * before their children).
 */
public final class SqlRecordSet {

    /**
     * Shared by every empty result; Map.of is immutable.
     */
    private static final SqlRecordSet EMPTY = new SqlRecordSet(Map.of());

    private final Map<SqlTable, List<Row>> rows;

    private SqlRecordSet(Map<SqlTable, List<Row>> rows) {
        this.rows = rows;
    }

    public static SqlRecordSet empty() {
        return EMPTY;
    }

    /** The rows as given; the lists are copied. */
    public static SqlRecordSet of(Map<SqlTable, List<Row>> rows) {
        Map<SqlTable, List<Row>> copy = new LinkedHashMap<>();
        rows.forEach((table, list) -> copy.put(table, new ArrayList<>(list)));
        return new SqlRecordSet(copy);
    }

    /** A set with the rows of this one followed by those of the other. */
    public SqlRecordSet merge(SqlRecordSet other) {
        // An empty other returns this same instance. Otherwise this set's tables keep their place,
        // tables that are new in other are appended, and other's rows follow the existing rows of
        // a shared table.
        if (other == null || other.rows.isEmpty()) {
            return this;
        }
        Map<SqlTable, List<Row>> merged = new LinkedHashMap<>();
        rows.forEach((table, list) -> merged.put(table, new ArrayList<>(list)));
        other.rows.forEach((table, list) -> merged.computeIfAbsent(table, t -> new ArrayList<>()).addAll(list));
        return new SqlRecordSet(merged);
    }

    public Set<SqlTable> getTables() {
        return Collections.unmodifiableSet(rows.keySet());
    }

    public List<Row> getRows(SqlTable table) {
        List<Row> list = rows.get(table);
        return list == null ? List.of() : Collections.unmodifiableList(list);
    }

    /** The table of that name among those with rows; null when none. */
    public SqlTable findTable(String name) {
        for (SqlTable table : rows.keySet()) {
            // An exact, case-sensitive name match, checked in table order.
            if (table.getName().equals(name)) {
                return table;
            }
        }
        return null;
    }

    public int size() {
        // Counts rows over all tables, so a set whose tables all have empty lists counts as empty.
        int count = 0;
        for (List<Row> list : rows.values()) {
            count += list.size();
        }
        return count;
    }

    public boolean isEmpty() {
        return size() == 0;
    }
}
