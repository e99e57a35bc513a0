/*
 * Wraps a fixed list of toolbar items so callers can switch them together; ActionRegistry maps
 * each toolbar to its group.
 */
package t3.utils.operations.view;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.widgets.ToolItem;

/**
 * The toolbar items that act on the operations list (cancel, log, reveal, remove, pop out), kept
 * together so they can be switched on or off as one.
 */
public class ActionGroup {

    private final List<ToolItem> items = new ArrayList<>();

    public ActionGroup(ToolItem... items) {
        // Items are copied in as given, and any null entries are kept and later skipped by
        // setEnabled.
        Collections.addAll(this.items, items);
    }

    public List<ToolItem> getItems() {
        return Collections.unmodifiableList(items);
    }

    /** Enables or disables every live item of the group. */
    public void setEnabled(boolean enabled) {
        for (ToolItem item : items) {
            // Skips nulls and disposed items, since SWT throws when a disposed widget is used.
            if (item != null && !item.isDisposed()) {
                item.setEnabled(enabled);
            }
        }
    }
}
