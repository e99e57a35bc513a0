/*
 * One null-aware validity test, for use before touching a widget that may already be gone.
 */
package t3.utils.widgets;

import org.eclipse.swt.widgets.Widget;

/** Small checks on SWT widgets. */
public final class WidgetUtils {

    private WidgetUtils() {
    }

    /** True when the widget exists and is not disposed. */
    public static boolean isValid(Widget widget) {
        return widget != null && !widget.isDisposed();
    }
}
