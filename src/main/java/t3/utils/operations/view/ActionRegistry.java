/*
 * Static lookup from toolbar to action group, shared across views and threads through a concurrent
 * map, with each entry removed when its toolbar is disposed.
 */
package t3.utils.operations.view;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.widgets.ToolBar;

/**
 * The action group of each operations toolbar, so other views of the operations list (the
 * pop-out tab) can reach the same actions. An entry lives as long as its toolbar.
 */
public final class ActionRegistry {

    private static final Map<ToolBar, ActionGroup> GROUPS = new ConcurrentHashMap<>();

    private ActionRegistry() {
    }

    public static void register(ToolBar toolBar, ActionGroup group) {
        GROUPS.put(toolBar, group);
        // Without this listener the map would keep disposed toolbars and their groups alive;
        // registering the same toolbar again replaces its group.
        toolBar.addDisposeListener(e -> GROUPS.remove(toolBar));
    }

    /** The group registered for the toolbar, or null. */
    public static ActionGroup find(ToolBar toolBar) {
        return GROUPS.get(toolBar);
    }
}
