/*
 * Holds a CollectionKey, its Field list and a selected flag, which PromptData reads to write the
 * prompt and to store it. toMap and fromMap store the key's four parts, the flag and each field as
 * a map, and fromMap fills in defaults for missing values. Equality and hash depend on the key
 * alone.
 */
package t3.eldanex.gui.chatGPT.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * The prompt data of one scanned collection: its fields (path and type) and which of them, and whether the
 * collection at all, go into the prompt.
 */
public class PromptDataEntry {

    /** One field of the collection's schema; included fields are named in the prompt. */
    public static final class Field {
        private final String path;
        private final String type;
        /**
         * The only mutable part of a field; path and type are fixed.
         */
        private boolean included;

        public Field(String path, String type, boolean included) {
            this.path = path;
            this.type = type;
            this.included = included;
        }

        public String getPath() {
            return path;
        }

        public String getType() {
            return type;
        }

        public boolean isIncluded() {
            return included;
        }

        public void setIncluded(boolean included) {
            this.included = included;
        }

        Field copy() {
            return new Field(path, type, included);
        }
    }

    private final CollectionKey key;
    private final List<Field> fields;
    private boolean selected;

    public PromptDataEntry(CollectionKey key, List<Field> fields) {
        this(key, fields, true);
    }

    public PromptDataEntry(CollectionKey key, List<Field> fields, boolean selected) {
        // The key is required; the field list is copied and null becomes empty.
        this.key = Objects.requireNonNull(key, "key");
        this.fields = new ArrayList<>(fields == null ? List.of() : fields);
        this.selected = selected;
    }

    public CollectionKey getKey() {
        return key;
    }

    public List<Field> getFields() {
        return fields;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** A copy (fields copied too) with the selection set as given. */
    public PromptDataEntry withSelected(boolean selected) {
        // Fields are copied, so the new entry's toggles stay separate from this one, while the key
        // record is shared.
        return new PromptDataEntry(key, fields.stream().map(Field::copy).toList(), selected);
    }

    public PromptDataEntry copy() {
        return withSelected(selected);
    }

    /** The field with the path, or null. */
    public Field findField(String path) {
        // When several fields share a path, the first in the list is returned.
        return fields.stream().filter(f -> f.getPath().equals(path)).findFirst().orElse(null);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        // The connection id is stored as a string, or as null when the key has none.
        map.put("connectionId", key.connectionId() == null ? null : key.connectionId().toString());
        map.put("source", key.source());
        map.put("database", key.database());
        map.put("collection", key.collection());
        map.put("selected", selected);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Field f : fields) {
            Map<String, Object> fm = new LinkedHashMap<>();
            fm.put("path", f.getPath());
            fm.put("type", f.getType());
            fm.put("included", f.isIncluded());
            list.add(fm);
        }
        map.put("fields", list);
        return map;
    }

    public static PromptDataEntry fromMap(Map<?, ?> map) {
        // The id may already be a UUID or may be a non-blank string; UUID.fromString throws
        // IllegalArgumentException for a malformed one, and anything else gives a null id.
        Object id = map.get("connectionId");
        UUID connectionId = id instanceof UUID u ? u : id instanceof String s && !s.isBlank() ? UUID.fromString(s) : null;
        // The map must not be null, and source, database and collection must be strings or null,
        // or the cast fails.
        CollectionKey key = new CollectionKey(connectionId, (String) map.get("source"), (String) map.get("database"),
                (String) map.get("collection"));
        List<Field> fields = new ArrayList<>();
        if (map.get("fields") instanceof List<?> list) {
            for (Object o : list) {
                // Fields without a string path are skipped; a missing type becomes the text
                // "null".
                if (o instanceof Map<?, ?> fm && fm.get("path") instanceof String path) {
                    // Anything but Boolean.FALSE, including a missing value, counts as included;
                    // the same holds for selected below.
                    fields.add(new Field(path, String.valueOf(fm.get("type")), !Boolean.FALSE.equals(fm.get("included"))));
                }
            }
        }
        return new PromptDataEntry(key, fields, !Boolean.FALSE.equals(map.get("selected")));
    }

    /** Entries are the same when they describe the same collection. */
    @Override
    public boolean equals(Object o) {
        // Two entries for the same collection are equal even when their fields or selection
        // differ, so list lookups and removals match on the collection alone.
        return o instanceof PromptDataEntry other && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
