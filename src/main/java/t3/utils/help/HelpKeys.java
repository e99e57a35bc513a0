/*
 * Stores a context help key as widget data under DATA_KEY on controls and tool items, and reads it
 * back from any widget. Null or disposed widgets are skipped when writing and give null when
 * reading.
 */
package t3.utils.help;

import java.util.Map;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Attaches context help keys to widgets; the help system looks up the topic of the widget under
 * the focus by its key.
 */
public final class HelpKeys {

    /** The widget data key under which the help key is stored. */
    public static final String DATA_KEY = "helpKey";

    private HelpKeys() {
    }

    public static void setHelpKey(Control control, String key) {
        if (control != null && !control.isDisposed()) {
            control.setData(DATA_KEY, key);
        }
    }

    /** Gives each tool item of the bar its key. */
    public static void setHelpKeys(ToolBar toolBar, Map<ToolItem, String> keys) {
        keys.forEach((item, key) -> {
            // Entries for items of another tool bar and for disposed items are left out.
            if (item.getParent() == toolBar && !item.isDisposed()) {
                item.setData(DATA_KEY, key);
            }
        });
    }

    /** The help key of the widget, or null. */
    public static String getHelpKey(Widget widget) {
        // Returns the string stored under DATA_KEY, or null for a widget that was never given a
        // key.
        return widget == null || widget.isDisposed() ? null : (String) widget.getData(DATA_KEY);
    }
}
