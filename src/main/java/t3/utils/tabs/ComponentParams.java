/*
 * Stores creation-time arguments as an insertion-ordered map from name to value, built from one
 * varargs array. get, getParam and getValue are the same lookup.
 */
package t3.utils.tabs;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The run-time arguments (parent composite, owning window, tab item...) handed to a component when
 * it is created or restored from a {@link TabDescriptorBase}; given as name/value pairs.
 */
public class ComponentParams {

    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * @param namesAndValues alternating names and values, e.g. "parent", composite, "tabItem", item
     */
    public ComponentParams(Object... namesAndValues) {
        // An odd count such as ("parent", composite, "style") is refused before anything is
        // stored.
        if (namesAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("Component parameters must come in name/value pairs");
        }
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // Each name must be a String or the cast fails. A repeated name keeps its first
            // position but takes the later value.
            values.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
    }

    /**
     * Returns the value given under the name, or null.
     */
    public Object get(String name) {
        return values.get(name);
    }

    public Object getParam(String name) {
        return get(name);
    }

    public Object getValue(String name) {
        return get(name);
    }

    @Override
    public String toString() {
        // Only the names are shown, never the values.
        return "ComponentParams" + values.keySet();
    }
}
