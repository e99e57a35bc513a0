/*
 * Writes ids in two places: each tool item's own data, and a per-toolbar map from id to item that
 * is kept as the toolbar's data and created on first use.
 */
package t3.utils.widgetids;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Gives tool items stable ids that UI automation finds them by: each item carries its id as widget
 * data under {@link #ID_KEY}, and its toolbar keeps the map of all ids given to its items.
 */
public final class ToolItemIdRegistry {

    /** Widget data key of an item's id. */
    public static final String ID_KEY = "automationId";
    private static final String TOOLBAR_KEY = "automationToolItemIds";

    private ToolItemIdRegistry() {
    }

    @SuppressWarnings("unchecked")
    public static void register(ToolBar toolBar, Map<ToolItem, String> ids) {
        if (toolBar == null || toolBar.isDisposed()) {
            return;
        }
        // Created on the first register call for this toolbar; a LinkedHashMap keeps the ids in
        // registration order.
        Map<String, ToolItem> known = (Map<String, ToolItem>) toolBar.getData(TOOLBAR_KEY);
        if (known == null) {
            known = new LinkedHashMap<>();
            toolBar.setData(TOOLBAR_KEY, known);
        }
        for (Map.Entry<ToolItem, String> entry : ids.entrySet()) {
            ToolItem item = entry.getKey();
            if (item == null || item.isDisposed()) {
                continue;
            }
            item.setData(ID_KEY, entry.getValue());
            // Keyed by id, so registering the same id again replaces the earlier item in the
            // toolbar's map, while that earlier item keeps its own id data.
            known.put(entry.getValue(), item);
        }
    }
}
