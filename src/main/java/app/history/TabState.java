/*
 * Tab descriptor for saving and restoring a collection history tab. The type string and version
 * number identify the saved state, and the map constructor rebuilds a descriptor from saved
 * values.
 */
package app.history;

import java.util.Map;

import t3.utils.tabs.TabDescriptorBase;

/**
 * Saved state of a collection history tab; the tab's own values are kept as a nested map under
 * "CollectionHistoryTabState" and read back as "CollectionHistoryTabState.name".
 */
public class TabState extends TabDescriptorBase {

    public TabState() {
        super();
    }

    public TabState(Map<?, ?> map) {
        super(map);
    }

    @Override
    public String getType() {
        return "CollectionHistoryTab";
    }

    @Override
    public int getVersion() {
        return 1;
    }

    /**
     * The value saved under the key, or the default when there is none.
     */
    public Object getOrDefault(String key, Object defaultValue) {
        // A key saved with a null value also gets the default, because only the result of get is
        // checked.
        Object value = get(key);
        return value == null ? defaultValue : value;
    }
}
