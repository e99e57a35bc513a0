/*
 * Builds a refresh action for a check tool item. Running it mirrors a Boolean setting onto the
 * item's selection.
 */
package t3.eldanex.gui.intellishell.toggle;

import java.util.function.Supplier;

import org.eclipse.swt.widgets.ToolItem;

/**
 * Keeps a check tool item showing a setting: the returned action sets the item's selection from
 * the setting's current value.
 */
public final class PinToggleBinder {

    private PinToggleBinder() {
    }

    public static Runnable bind(ToolItem item, Supplier<Boolean> setting) {
        return () -> {
            if (!item.isDisposed()) {
                // Boolean.TRUE.equals leaves the item unchecked when the supplier returns null or
                // false.
                item.setSelection(Boolean.TRUE.equals(setting.get()));
            }
        };
    }
}
