package t3.utils.swt;

/** Static helpers for SWT widgets, the display thread and DPI scaling. */
public final class SwtUtils {
    private SwtUtils() {
    }
}
