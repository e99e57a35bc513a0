/*
 * Keeps the sort clauses in list order, which is the order they apply in. It saves them as a map
 * holding an "entries" list of SortEntry maps, and fromMap rebuilds the list from that form.
 */
package t3.eldanex.mongodb.ui.querybuilder.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The ordered sort clauses of the query builder's sort container.
 */
public class SortModel {

    private final List<SortEntry> entries = new ArrayList<>();

    public void add(SortEntry entry) {
        entries.add(entry);
    }

    public void insert(int index, SortEntry entry) {
        // Out-of-range indices are clamped: with 3 entries, index 7 appends and index -2 inserts
        // first.
        entries.add(Math.max(0, Math.min(index, entries.size())), entry);
    }

    public void remove(SortEntry entry) {
        // SortEntry does not override equals, so this removes that exact object, and only its
        // first occurrence.
        entries.remove(entry);
    }

    public void clear() {
        entries.clear();
    }

    public List<SortEntry> getEntries() {
        // Returns the live list, not a copy; changes made through it change the model.
        return entries;
    }

    public boolean isAnyIncluded() {
        return entries.stream().anyMatch(SortEntry::isIncluded);
    }

    /**
     * True when there are entries and all of them take part in the sort.
     */
    public boolean isAllIncluded() {
        return !entries.isEmpty() && entries.stream().allMatch(SortEntry::isIncluded);
    }

    public Map<String, Object> toMap() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (SortEntry entry : entries) {
            list.add(entry.toMap());
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("entries", list);
        return map;
    }

    public static SortModel fromMap(Map<?, ?> map) {
        SortModel model = new SortModel();
        // A null map, missing entries or a non-list value give an empty model; items that are not
        // maps are skipped.
        Object list = map == null ? null : map.get("entries");
        if (list instanceof List<?> items) {
            for (Object item : items) {
                if (item instanceof Map<?, ?> m) {
                    model.add(SortEntry.fromMap(m));
                }
            }
        }
        return model;
    }
}
