/*
 * One static call tags a widget by storing the id as widget data under KEY. A null or disposed
 * widget is skipped, so callers need not check first.
 */
package t3.utils.widgetid;

import org.eclipse.swt.widgets.Widget;

/**
 * Tags widgets with a stable component id, so UI tests and diagnostics can find them.
 */
public final class WidgetIds {

    /** The widget data key the id is stored under. */
    public static final String KEY = "@@_3T_COMPONENT_ID_@@";

    private WidgetIds() {
    }

    public static void setId(Widget widget, String id) {
        if (widget != null && !widget.isDisposed()) {
            widget.setData(KEY, id);
        }
    }
}
