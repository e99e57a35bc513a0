/*
 * A mutable sort clause that never holds a null field name or direction. It converts to and from a
 * map with the keys field, direction (1 or -1) and included.
 */
package t3.eldanex.mongodb.ui.querybuilder.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One sort clause of the query builder: a field path, its direction and whether it takes part in
 * the sort document.
 */
public class SortEntry {

    private String fieldName = "";
    private SortDirection direction = SortDirection.ASCENDING;
    private boolean included = true;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName == null ? "" : fieldName;
    }

    public SortDirection getDirection() {
        return direction;
    }

    public void setDirection(SortDirection direction) {
        this.direction = direction == null ? SortDirection.ASCENDING : direction;
    }

    public boolean isIncluded() {
        return included;
    }

    public void setIncluded(boolean included) {
        this.included = included;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("field", fieldName);
        map.put("direction", direction.getValue());
        map.put("included", included);
        return map;
    }

    public static SortEntry fromMap(Map<?, ?> map) {
        SortEntry entry = new SortEntry();
        // A missing field becomes ""; a value that is not a String throws ClassCastException.
        entry.setFieldName((String) map.get("field"));
        // The direction goes through fromValue, so any missing or non-negative value means
        // ascending.
        entry.setDirection(SortDirection.fromValue(map.get("direction")));
        // Only an explicit Boolean false excludes the entry; a missing key or any other value
        // keeps it included.
        entry.setIncluded(!Boolean.FALSE.equals(map.get("included")));
        return entry;
    }
}
