/*
 * Converts context targets to string-keyed maps and back for storage. Writing keeps every
 * component, nulls included, in a fixed key order. Reading drops maps without a usable id or
 * scope, so a list read back can be shorter than the one written.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Saves and reads context targets as maps.
 */
final class SelectionMapper {
    private SelectionMapper() {
    }

    static Map<String, Object> toMap(FilterTarget target) {
        Map<String, Object> map = new LinkedHashMap<>();
        // The scope is stored by its enum name so fromMap can rebuild it with valueOf.
        map.put("scope", target.scope().name());
        map.put("id", target.id());
        map.put("displayName", target.displayName());
        map.put("connectionId", target.connectionId());
        map.put("connectionName", target.connectionName());
        map.put("database", target.database());
        map.put("collection", target.collection());
        return map;
    }

    static List<Map<String, Object>> toMapList(List<FilterTarget> targets) {
        // Null targets are skipped, and the result is an unmodifiable list.
        return targets == null ? List.of() : targets.stream().filter(Objects::nonNull).map(SelectionMapper::toMap).toList();
    }

    /** The target the map describes, or null when it lacks a scope or an id. */
    static FilterTarget fromMap(Map<?, ?> map) {
        // A missing or non-string id rejects the map. A missing scope turns into the string
        // "null", which valueOf rejects, so that map yields null too.
        if (map == null || !(map.get("id") instanceof String id)) {
            return null;
        }
        ContextScope scope;
        try {
            scope = ContextScope.valueOf(String.valueOf(map.get("scope")));
        } catch (IllegalArgumentException e) {
            return null;
        }
        // Optional components that are absent or not strings become null instead of failing the
        // whole map.
        return new FilterTarget(scope, id, str(map.get("displayName")), str(map.get("connectionId")),
                str(map.get("connectionName")), str(map.get("database")), str(map.get("collection")));
    }

    static List<FilterTarget> fromMapList(List<Map<String, Object>> maps) {
        List<FilterTarget> targets = new ArrayList<>();
        if (maps != null) {
            for (Map<String, Object> map : maps) {
                FilterTarget target = fromMap(map);
                if (target != null) {
                    targets.add(target);
                }
            }
        }
        return targets;
    }

    private static String str(Object value) {
        return value instanceof String s ? s : null;
    }
}
