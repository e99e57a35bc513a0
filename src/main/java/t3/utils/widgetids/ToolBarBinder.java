/*
 * Holds one toolbar and registers each item with its id through the registry. Map.of rejects
 * nulls, so neither the item nor the id may be null here.
 */
package t3.utils.widgetids;

import java.util.Map;

import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/** Gives the items of one toolbar their automation ids, one at a time (see {@link ToolItemIdRegistry}). */
public class ToolBarBinder {

    private final ToolBar toolBar;

    public ToolBarBinder(ToolBar toolBar) {
        this.toolBar = toolBar;
    }

    public void bind(ToolItem item, String id) {
        ToolItemIdRegistry.register(toolBar, Map.of(item, id));
    }
}
