/*
 * A mutable projection entry that converts to and from a plain map with the keys field, selected
 * and shown. The field name is never null, and both flags start true.
 */
package t3.eldanex.mongodb.gui.querybuilder.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One field of the query builder's projection: its path, whether it shows (1) or is left out (0),
 * and whether the entry takes part in the projection at all.
 */
public class ValueSelector {

    private String fieldName;
    private boolean selected = true;
    private boolean shown = true;

    public ValueSelector(String fieldName) {
        // Null becomes "", so getFieldName never returns null.
        this.fieldName = fieldName == null ? "" : fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName == null ? "" : fieldName;
    }

    /** Whether the entry takes part in the projection. */
    public boolean isSelected() {
        return selected;
    }

    /** Applies the user's choice to take the entry into the projection or not. */
    public void applyChoice(boolean selected) {
        this.selected = selected;
    }

    /** True when the field shows in the results (1), false when it is left out (0). */
    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    public Map<String, Object> toMap() {
        // LinkedHashMap keeps the keys in the order field, selected, shown.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("field", fieldName);
        map.put("selected", selected);
        map.put("shown", shown);
        return map;
    }

    public static ValueSelector fromMap(Map<?, ?> map) {
        ValueSelector selector = new ValueSelector((String) map.get("field"));
        // Only an explicit Boolean.FALSE turns a flag off. A missing key, null, or any other
        // value, including the string "false", reads as true.
        selector.applyChoice(!Boolean.FALSE.equals(map.get("selected")));
        selector.setShown(!Boolean.FALSE.equals(map.get("shown")));
        return selector;
    }
}
