/*
 * Static SWT helpers: null-and-disposed checks, running work on the display thread with liveness
 * guards, DPI scaling, and builders for separators, spacers, help icons, borders, menus, tabs and
 * shell placement. Most methods first test the widget with isNullOrDisposed and return quietly
 * when it is gone, so callers may pass stale references. Shared state is small: the screen DPI
 * cached in a volatile field on first use, the set of locks held by runExclusively, and an info
 * icon cached per Display in its data. The many one-line methods forward to a core method and
 * behave exactly like it.
 */
package t3.utils.swt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.prefs.Preferences;

import org.bson.Document;
import org.bson.json.JsonWriterSettings;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Logger;

/**
 * Static helpers for SWT widgets: liveness checks, running code on the display thread, DPI scaling,
 * separators, help icons, links, borders and a few layout and state helpers.
 */
public final class SwtUtils {

    /** DPI at which sizes given to the scale methods are meant (100 %). */
    private static final int BASE_DPI = 96;
    /** Wrap width in pixels of help texts that do not name one. */
    private static final int DEFAULT_HINT_WIDTH = 300;
    /** Preferred width of wrapping labels, so GridLayout has a width to wrap at. */
    private static final int WRAP_WIDTH_HINT = 400;
    /**
     * Key under which infoImage stores its scaled icon in the Display's data, so each display
     * builds the image once; the class-name prefix keeps it apart from other data keys on the same
     * display.
     */
    private static final String INFO_IMAGE_KEY = SwtUtils.class.getName() + ".infoImage";
    /**
     * Data key that hasError reads on a Text field; any non-null value stored there marks the
     * field as invalid.
     */
    private static final String ERROR_DATA_KEY = "error";

    /**
     * Screen DPI filled in by dpi() on first use; volatile so a value written on one thread is
     * seen by the others.
     */
    private static volatile Point dpi;
    /**
     * Locks currently held by runExclusively, compared by identity rather than equals, so two
     * equal but distinct lock objects do not block each other; every access synchronises on the
     * set itself.
     */
    private static final Set<Object> RUNNING_LOCKS = Collections.newSetFromMap(new IdentityHashMap<>());

    private SwtUtils() {
    }

    // ========================= Liveness =========================

    /** True when the widget is null or disposed. */
    public static boolean isNullOrDisposed(Widget widget) {
        // Every liveness check below funnels here, so a null reference and a disposed widget are
        // always treated alike.
        return widget == null || widget.isDisposed();
    }

    /**
     * These all return isNullOrDisposed unchanged; isShellDisposed only narrows the parameter type
     * to Shell.
     */
    public static boolean isDisposed(Widget widget) { return isNullOrDisposed(widget); }
    public static boolean isDisposedOrNull(Widget widget) { return isNullOrDisposed(widget); }
    public static boolean isDisposedControl(Widget widget) { return isNullOrDisposed(widget); }
    public static boolean isGone(Widget widget) { return isNullOrDisposed(widget); }
    public static boolean isUnavailable(Widget widget) { return isNullOrDisposed(widget); }
    public static boolean isShellDisposed(Shell shell) { return isNullOrDisposed(shell); }
    public static boolean isUnusable(Widget widget) { return isNullOrDisposed(widget); }

    /** True when the widget exists and is not disposed. */
    public static boolean isAlive(Widget widget) { return !isNullOrDisposed(widget); }
    /**
     * Both return isAlive unchanged.
     */
    public static boolean isUsable(Widget widget) { return isAlive(widget); }
    public static boolean isPresent(Widget widget) { return isAlive(widget); }

    /** True when the display exists and is not disposed. */
    public static boolean isUsable(Display display) {
        // A Display is not a Widget, so it needs its own check instead of isNullOrDisposed.
        return display != null && !display.isDisposed();
    }

    /** True when the object is null or a disposed widget. */
    public static boolean isNull(Object object) {
        // Works on any object: a non-widget counts as null only when it is null, while a widget
        // also counts as null once disposed.
        return object == null || (object instanceof Widget widget && widget.isDisposed());
    }

    /**
     * Both forward to isNull; isBlocked gives the same answer as isNull, not its negation.
     */
    public static boolean isNotNull(Object object) { return !isNull(object); }
    public static boolean isBlocked(Object object) { return isNull(object); }

    /** True when at least one of the widgets is null or disposed. */
    public static boolean anyNullOrDisposed(Widget... widgets) {
        // Stops at the first dead widget; with no arguments the loop never runs and the answer is
        // false.
        for (Widget widget : widgets) {
            if (isNullOrDisposed(widget)) {
                return true;
            }
        }
        return false;
    }

    /**
     * All three return anyNullOrDisposed unchanged.
     */
    public static boolean anyDisposed(Widget... widgets) { return anyNullOrDisposed(widgets); }
    public static boolean isAnyDisposed(Widget... widgets) { return anyNullOrDisposed(widgets); }
    public static boolean isAnyNullOrDisposed(Widget... widgets) { return anyNullOrDisposed(widgets); }

    /** True when every one of the widgets is null or disposed. */
    public static boolean allNullOrDisposed(Widget... widgets) {
        // With no arguments this returns true, the opposite of anyNullOrDisposed on an empty
        // array.
        for (Widget widget : widgets) {
            if (!isNullOrDisposed(widget)) {
                return false;
            }
        }
        return true;
    }

    /** True when the control is alive and visible, together with all its ancestors. */
    public static boolean isShowing(Control control) {
        // isAlive is tested first so isVisible is never called on a disposed control, which SWT
        // answers with an SWTException.
        return isAlive(control) && control.isVisible();
    }

    /** True when the shell is alive and is the display's active shell. */
    public static boolean isActive(Shell shell) {
        // Identity comparison with the display's active shell: while a child dialog is active, its
        // parent shell reports false.
        return isAlive(shell) && shell.getDisplay().getActiveShell() == shell;
    }

    /** True when the text field is gone or a validator stored an error under its "error" data. */
    public static boolean hasError(Text text) {
        // A null or disposed field also counts as having an error, so a test for "no errors" fails
        // for it.
        return isNullOrDisposed(text) || text.getData(ERROR_DATA_KEY) != null;
    }

    /**
     * Alias of hasError.
     */
    public static boolean hasErrorHint(Text text) { return hasError(text); }

    // ========================= Display thread =========================

    /** The display of the current thread, else the default display. */
    public static Display getDisplay() {
        // Display.getCurrent is null off the UI thread; getDefault then returns the default
        // display, creating it if none exists yet.
        Display display = Display.getCurrent();
        return display != null ? display : Display.getDefault();
    }

    private static Display displayOf(Widget widget) {
        if (isNullOrDisposed(widget)) {
            return null;
        }
        // The widget can be disposed on the UI thread between the check and getDisplay; SWT then
        // throws SWTException, which is turned into null here.
        try {
            return widget.getDisplay();
        } catch (SWTException e) {
            return null;
        }
    }

    /**
     * The liveness check happens when the runnable actually runs, not when it is queued, so a
     * widget disposed in between makes it a no-op; the widget is never null here because every
     * caller obtained a display from displayOf first.
     */
    private static Runnable whileAlive(Widget widget, Runnable runnable) {
        return () -> {
            if (!widget.isDisposed()) {
                runnable.run();
            }
        };
    }

    /** Queues the runnable on the display unless the display is gone. */
    public static void asyncExec(Display display, Runnable runnable) {
        if (isUsable(display)) {
            // The display can still be disposed by another thread between isUsable and asyncExec;
            // SWT then throws, and the failure is only logged at debug level because nothing could
            // run on that display anyway.
            try {
                display.asyncExec(runnable);
            } catch (SWTException e) {
                Logger.debug(e, "display disposed before asyncExec");
            }
        }
    }

    /** Queues the runnable on the widget's display; it runs only if the widget is still alive then. */
    public static void asyncExec(Widget widget, Runnable runnable) {
        Display display = displayOf(widget);
        // A null display means the widget is already gone, so nothing is queued at all.
        if (display != null) {
            asyncExec(display, whileAlive(widget, runnable));
        }
    }

    /**
     * All of these forward to an asyncExec overload: the Widget and Viewer forms keep the liveness
     * guard, the others queue on getDisplay() unconditionally. The Viewer form calls
     * viewer.getControl() directly, so the viewer itself must not be null.
     */
    public static void asyncExec(Runnable runnable) { asyncExec(getDisplay(), runnable); }
    public static void asyncExecOn(Display display, Runnable runnable) { asyncExec(display, runnable); }
    public static void runAsync(Runnable runnable) { asyncExec(runnable); }
    public static void runAsync(Display display, Runnable runnable) { asyncExec(display, runnable); }
    public static void runAsync(Widget widget, Runnable runnable) { asyncExec(widget, runnable); }
    public static void runAsync(Viewer viewer, Runnable runnable) { asyncExec(viewer.getControl(), runnable); }
    public static void runLater(Runnable runnable) { asyncExec(runnable); }
    public static void runLater(Widget widget, Runnable runnable) { asyncExec(widget, runnable); }
    public static void runOnDisplayLater(Runnable runnable) { asyncExec(runnable); }
    public static void runInDisplayAsync(Runnable runnable) { asyncExec(runnable); }
    public static void runOnUiAsync(Runnable runnable) { asyncExec(runnable); }
    public static void runInUiAsync(Widget widget, Runnable runnable) { asyncExec(widget, runnable); }
    public static void runAfterLayout(Widget widget, Runnable runnable) { asyncExec(widget, runnable); }
    public static void runWhenReady(Widget widget, Runnable runnable) { asyncExec(widget, runnable); }
    public static void runWhenAvailable(Widget widget, Runnable runnable) { asyncExec(widget, runnable); }

    /** Runs the runnable at once on the display thread, else queues it there. */
    public static void runOnUi(Display display, Runnable runnable) {
        if (!isUsable(display)) {
            return;
        }
        // On the display's own thread the runnable runs at once, before this method returns; from
        // any other thread it is queued and this method returns immediately, so callers cannot
        // rely on it having run.
        if (display.getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            asyncExec(display, runnable);
        }
    }

    /** Like {@link #runOnUi(Display, Runnable)} on the widget's display, only while the widget is alive. */
    public static void runOnUi(Widget widget, Runnable runnable) {
        Display display = displayOf(widget);
        if (display != null) {
            // The liveness wrapper applies on both paths, including the immediate one, so a widget
            // disposed before the call never sees the runnable.
            runOnUi(display, whileAlive(widget, runnable));
        }
    }

    /**
     * Forwarders to runOnUi: the Widget, Shell and Viewer forms run only while the widget is
     * alive; the Runnable-only forms use getDisplay() and always run.
     */
    public static void runOnUi(Runnable runnable) { runOnUi(getDisplay(), runnable); }
    public static void runOnDisplay(Runnable runnable) { runOnUi(runnable); }
    public static void runOnDisplay(Display display, Runnable runnable) { runOnUi(display, runnable); }
    public static void runOnDisplay(Widget widget, Runnable runnable) { runOnUi(widget, runnable); }
    public static void runInUi(Runnable runnable) { runOnUi(runnable); }
    public static void runInUi(Display display, Runnable runnable) { runOnUi(display, runnable); }
    public static void runInUi(Widget widget, Runnable runnable) { runOnUi(widget, runnable); }
    public static void runInUi(Viewer viewer, Runnable runnable) { runOnUi(viewer.getControl(), runnable); }
    public static void runOnUiThread(Runnable runnable) { runOnUi(runnable); }
    public static void runOnUiThread(Widget widget, Runnable runnable) { runOnUi(widget, runnable); }
    public static void runInUiThread(Runnable runnable) { runOnUi(runnable); }
    public static void runInDisplay(Runnable runnable) { runOnUi(runnable); }
    public static void runAsyncOrNow(Runnable runnable) { runOnUi(runnable); }
    public static void execute(Display display, Runnable runnable) { runOnUi(display, runnable); }
    public static void runOnControl(Widget widget, Runnable runnable) { runOnUi(widget, runnable); }
    public static void runOnWidget(Widget widget, Runnable runnable) { runOnUi(widget, runnable); }
    public static void runIfAlive(Widget widget, Runnable runnable) { runOnUi(widget, runnable); }
    public static void runWhenAlive(Widget widget, Runnable runnable) { runOnUi(widget, runnable); }
    public static void runIfNotDisposed(Widget widget, Runnable runnable) { runOnUi(widget, runnable); }
    public static void runIfOpen(Shell shell, Runnable runnable) { runOnUi(shell, runnable); }
    public static void runNow(Widget widget, Runnable runnable) { runOnUi(widget, runnable); }

    /** Runs the runnable on the display thread and waits for it; runs it directly on that thread. */
    public static void syncExec(Display display, Runnable runnable) {
        if (isUsable(display)) {
            // Display.syncExec blocks the calling thread until the display thread has run the
            // runnable, so the caller must not be something the display thread is itself waiting
            // on.
            display.syncExec(runnable);
        }
    }

    /** Like {@link #syncExec(Display, Runnable)} on the widget's display, only while the widget is alive. */
    public static void syncExec(Widget widget, Runnable runnable) {
        Display display = displayOf(widget);
        if (display != null) {
            syncExec(display, whileAlive(widget, runnable));
        }
    }

    /**
     * runSync uses getDisplay(), which off the UI thread is the default display; runSyncInUi keeps
     * the liveness guard of the Widget overload.
     */
    public static void runSync(Runnable runnable) { syncExec(getDisplay(), runnable); }
    public static void runSync(Display display, Runnable runnable) { syncExec(display, runnable); }
    public static void runSyncInUi(Widget widget, Runnable runnable) { syncExec(widget, runnable); }

    /** Runs the runnable on the display thread, logging instead of throwing what it throws. */
    public static void runSafely(Runnable runnable) {
        // The guard wraps the runnable before it is handed to runOnUi, so the logging also covers
        // runs that were queued and happen later on the display thread.
        runOnUi(guarded(runnable));
    }

    /** Like {@link #runSafely(Runnable)}, only while the widget is alive. */
    public static void runSafely(Widget widget, Runnable runnable) {
        runOnUi(widget, guarded(runnable));
    }

    /**
     * Only RuntimeException is caught and logged; Errors still propagate to whoever runs the
     * wrapper, such as the display's event loop.
     */
    private static Runnable guarded(Runnable runnable) {
        return () -> {
            try {
                runnable.run();
            } catch (RuntimeException e) {
                Logger.error(e, "UI action failed");
            }
        };
    }

    /** Runs the runnable unless a run guarded by the same lock is already in progress (no re-entry). */
    public static void runExclusively(Object lock, Runnable runnable) {
        // The set is locked only while checking and adding, not while the runnable runs, so a
        // long-running runnable does not hold up calls guarded by other locks.
        synchronized (RUNNING_LOCKS) {
            // add returns false when the lock is already present, meaning an earlier call with the
            // same lock is still inside runnable.run(), on this thread (re-entry) or another; the
            // new call is then dropped, not delayed.
            if (!RUNNING_LOCKS.add(lock)) {
                return;
            }
        }
        try {
            runnable.run();
        } finally {
            synchronized (RUNNING_LOCKS) {
                RUNNING_LOCKS.remove(lock);
            }
        }
    }

    /** Runs the runnable with redraw switched off on the control, switching it back on afterwards. */
    public static void runWithDisabledRedraw(Control control, Runnable runnable) {
        if (isNullOrDisposed(control)) {
            return;
        }
        // Drawing is switched back on in finally, so a runnable that throws still leaves the
        // control drawing.
        control.setRedraw(false);
        try {
            runnable.run();
        } finally {
            // The runnable may dispose the control; calling setRedraw on it afterwards would
            // throw, hence the check.
            if (!control.isDisposed()) {
                control.setRedraw(true);
            }
        }
    }

    /**
     * Alias of runWithDisabledRedraw.
     */
    public static void runWithoutRedraw(Control control, Runnable runnable) { runWithDisabledRedraw(control, runnable); }

    // ========================= Scaling =========================

    private static Point dpi() {
        // The volatile field is read once into a local so the null check and the returned value
        // are the same.
        Point value = dpi;
        if (value == null) {
            Display display = getDisplay();
            // Display methods must be called on the display's thread; from any other thread the
            // DPI is fetched through syncExec, which blocks until the UI thread answers.
            if (display.getThread() == Thread.currentThread()) {
                value = display.getDPI();
            } else {
                // A one-element array carries the result out of the lambda, because a lambda
                // cannot assign a local variable of the enclosing method.
                Point[] holder = new Point[1];
                display.syncExec(() -> holder[0] = display.getDPI());
                value = holder[0];
            }
            // A missing or non-positive DPI falls back to 96, a zoom factor of 1, so scaling
            // returns sizes unchanged rather than zero or negative ones.
            if (value == null || value.x <= 0 || value.y <= 0) {
                value = new Point(BASE_DPI, BASE_DPI);
            }
            // Stored once and never refreshed: every later call reuses this value.
            dpi = value;
        }
        return value;
    }

    /** The ratio of the screen's DPI to 96 DPI. */
    public static double getZoomFactor() {
        // Uses only the horizontal DPI: at 144 DPI this gives 144 / 96 = 1.5.
        return dpi().x / (double) BASE_DPI;
    }

    /** True on screens of 144 DPI (150 %) or more. */
    public static boolean isHighDpi() {
        return getZoomFactor() >= 1.5;
    }

    /** Scales a horizontal size given at 96 DPI to the screen. */
    public static int scaleX(int x) {
        // Rounded to the nearest pixel: at 120 DPI, scaleX(10) = round(10 * 120 / 96) =
        // round(12.5) = 13, since Math.round rounds halves up.
        return (int) Math.round(x * dpi().x / (double) BASE_DPI);
    }

    /** Scales a vertical size given at 96 DPI to the screen. */
    public static int scaleY(int y) {
        // Same as scaleX but with the vertical DPI, which the Point reports separately from the
        // horizontal one.
        return (int) Math.round(y * dpi().y / (double) BASE_DPI);
    }

    /**
     * Aliases: scale, scaled, scaleWidth, scaledWidth and indent use the horizontal DPI, the two
     * height forms the vertical one.
     */
    public static int scale(int size) { return scaleX(size); }
    public static int scaled(int size) { return scaleX(size); }
    public static int scaleWidth(int width) { return scaleX(width); }
    public static int scaledWidth(int width) { return scaleX(width); }
    public static int scaleHeight(int height) { return scaleY(height); }
    public static int scaledHeight(int height) { return scaleY(height); }
    public static int indent(int pixels) { return scaleX(pixels); }

    /** A measured size, clamped so it never becomes a negative hint. */
    public static int adjustSize(int size) {
        // Example: a computed size of -3 becomes 0; zero and positive sizes pass through
        // unchanged.
        return Math.max(0, size);
    }

    /** Height hint of a single-line text field whose line height is given: the line plus its padding. */
    public static int toHeight(int lineHeight) {
        // The padding is six pixels at 96 DPI, scaled: at 144 DPI a 15-pixel line gives 15 + 9 =
        // 24.
        return lineHeight + scaleY(6);
    }

    /** Width in pixels of the given number of average characters of the default font. */
    public static int columnWidth(int characters) {
        Display display = getDisplay();
        // A GC on the display measures the system font; it is disposed in finally because a GC
        // holds a native resource.
        GC gc = new GC(display);
        try {
            gc.setFont(display.getSystemFont());
            // Math.ceil rounds up so the width never falls short: an average width of 7.2 for 10
            // characters gives 72, and 7.25 gives ceil(72.5) = 73.
            return (int) Math.ceil(gc.getFontMetrics().getAverageCharacterWidth() * characters);
        } finally {
            gc.dispose();
        }
    }

    // ========================= Sorting and keys =========================

    /** SWT.UP or SWT.DOWN as given; anything else becomes SWT.NONE. */
    public static int normalizeSortDirection(int direction) {
        // Anything but SWT.UP or SWT.DOWN, including SWT.NONE and unrelated flags, becomes
        // SWT.NONE, so the switches below only ever see three values.
        return (direction == SWT.UP || direction == SWT.DOWN) ? direction : SWT.NONE;
    }

    /**
     * Alias of normalizeSortDirection.
     */
    public static int toSwtDirection(int direction) { return normalizeSortDirection(direction); }

    /** SWT.UP and SWT.DOWN swapped; SWT.NONE stays. */
    public static int invertSortDirection(int direction) {
        return switch (normalizeSortDirection(direction)) {
            case SWT.UP -> SWT.DOWN;
            case SWT.DOWN -> SWT.UP;
            default -> SWT.NONE;
        };
    }

    /** The next direction in the column-click cycle: UP, then DOWN, then unsorted, then UP again. */
    public static int fromSwtDirection(int direction) {
        // Example: a column clicked while sorted DOWN becomes unsorted (NONE); any value other
        // than UP or DOWN counts as unsorted and starts the cycle again at UP.
        return switch (normalizeSortDirection(direction)) {
            case SWT.UP -> SWT.DOWN;
            case SWT.DOWN -> SWT.NONE;
            default -> SWT.UP;
        };
    }

    /** True for key codes that type a visible character (not control, function or navigation keys). */
    public static boolean isPrintableKey(int keyCode) {
        // KEYCODE_BIT marks SWT's special keys such as arrows and function keys, so those are
        // excluded first; the range check drops values below space and above the largest Unicode
        // code point, and isISOControl then drops DEL and the C1 controls that lie above 0x20.
        return (keyCode & SWT.KEYCODE_BIT) == 0 && keyCode >= 0x20 && keyCode <= Character.MAX_CODE_POINT
                && !Character.isISOControl(keyCode);
    }

    // ========================= Text values =========================

    /** The field's trimmed text as an Integer, or null when it is gone, empty or not a number. */
    public static Integer parseIntOrNull(Text text) {
        if (isNullOrDisposed(text)) {
            return null;
        }
        // Example: " 42 " gives 42, while "4.2" or a value beyond int range such as 12345678901
        // gives null, just like an empty field.
        String value = text.getText().trim();
        if (value.isEmpty()) {
            return null;
        }
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Alias of parseIntOrNull.
     */
    public static Integer getIntegerValue(Text text) { return parseIntOrNull(text); }

    /**
     * Collects a widget's visible text for copying. The order of the checks matters: StyledText
     * and CLabel are Composites themselves and must be caught before the Composite branch would
     * treat them as containers.
     */
    private static String textOf(Widget widget) {
        if (widget instanceof Label label) return label.getText();
        if (widget instanceof Text text) return text.getText();
        if (widget instanceof StyledText styledText) return styledText.getText();
        if (widget instanceof CLabel label) return label.getText();
        // Anchor tags are stripped so only the visible words are copied: "Read <a>more</a>"
        // becomes "Read more".
        if (widget instanceof Link link) return link.getText().replaceAll("</?a[^>]*>", "");
        if (widget instanceof Button button) return button.getText();
        if (widget instanceof Item item) return item.getText();
        if (widget instanceof Composite composite) {
            StringBuilder sb = new StringBuilder();
            // Any other composite joins its children's texts depth-first with single spaces,
            // skipping children that give an empty string so no double spaces appear.
            for (Control child : composite.getChildren()) {
                String part = textOf(child);
                if (!part.isEmpty()) {
                    sb.append(sb.length() == 0 ? "" : " ").append(part);
                }
            }
            return sb.toString();
        }
        // Widgets with no known text give an empty string, never null, so callers can test isEmpty
        // directly.
        return "";
    }

    // ========================= Enablement and text =========================

    /** Enables or disables a control, tool item or menu item; does nothing when it is gone or unchanged. */
    public static void setEnabled(Widget widget, boolean enabled) {
        if (isNullOrDisposed(widget)) {
            return;
        }
        // Control, ToolItem and MenuItem are compared first, so a call with the current state does
        // nothing; a Menu is always set, and any other widget type is ignored.
        if (widget instanceof Control control) {
            if (control.getEnabled() != enabled) control.setEnabled(enabled);
        } else if (widget instanceof ToolItem item) {
            if (item.getEnabled() != enabled) item.setEnabled(enabled);
        } else if (widget instanceof MenuItem item) {
            if (item.getEnabled() != enabled) item.setEnabled(enabled);
        } else if (widget instanceof Menu menu) {
            menu.setEnabled(enabled);
        }
    }

    /**
     * All four return setEnabled unchanged.
     */
    public static void setItemEnabled(Widget widget, boolean enabled) { setEnabled(widget, enabled); }
    public static void setControlEnabled(Widget widget, boolean enabled) { setEnabled(widget, enabled); }
    public static void setEnabledIfPresent(Widget widget, boolean enabled) { setEnabled(widget, enabled); }
    public static void setWidgetEnabled(Widget widget, boolean enabled) { setEnabled(widget, enabled); }

    /** Enables or disables every descendant of the composite, but not the composite itself. */
    public static void setChildrenEnabled(Composite composite, boolean enabled) {
        if (isNullOrDisposed(composite)) {
            return;
        }
        for (Control child : composite.getChildren()) {
            // Recursion alternates between this method and setSubtreeEnabled, so every descendant
            // is visited once, depth-first.
            setSubtreeEnabled(child, enabled);
        }
    }

    /** Enables or disables the control and all its descendants. */
    public static void setSubtreeEnabled(Control control, boolean enabled) {
        if (isNullOrDisposed(control)) {
            return;
        }
        // Unlike setEnabled, this calls setEnabled on every control even when its state is already
        // the requested one.
        control.setEnabled(enabled);
        if (control instanceof Composite composite) {
            setChildrenEnabled(composite, enabled);
        }
    }

    /**
     * Alias of setSubtreeEnabled.
     */
    public static void setEnabledRecursively(Control control, boolean enabled) { setSubtreeEnabled(control, enabled); }

    /** Sets the text of an item, label, button, link or text field; does nothing when it is gone. */
    public static void setText(Widget widget, String text) {
        if (isNullOrDisposed(widget)) {
            return;
        }
        // Item comes first and covers every item subclass; StyledText and widget types not listed
        // here are left unchanged.
        if (widget instanceof Item item) item.setText(text);
        else if (widget instanceof Label label) label.setText(text);
        else if (widget instanceof Button button) button.setText(text);
        else if (widget instanceof Link link) link.setText(text);
        else if (widget instanceof Text field) field.setText(text);
        else if (widget instanceof CLabel label) label.setText(text);
        else if (widget instanceof Shell shell) shell.setText(text);
    }

    // ========================= Colours =========================

    /** Sets the control's background; does nothing when it is gone. */
    public static void setBackground(Control control, Color color) {
        if (isAlive(control)) {
            control.setBackground(color);
        }
    }

    /** Sets the control's foreground; does nothing when it is gone. */
    public static void setForeground(Control control, Color color) {
        if (isAlive(control)) {
            control.setForeground(color);
        }
    }

    /**
     * Alias of setBackground.
     */
    public static void setBackgroundColor(Control control, Color color) { setBackground(control, color); }

    /**
     * Sets the background of the control and all its descendants, skipping controls of the excluded
     * classes (their children still get it).
     */
    public static void applyBackground(Control control, Color color, Class<?>... excluded) {
        applyRecursively(control, excluded, c -> c.setBackground(color));
    }

    /** Like {@link #applyBackground(Control, Color, Class...)} for the foreground. */
    public static void applyForeground(Control control, Color color, Class<?>... excluded) {
        applyRecursively(control, excluded, c -> c.setForeground(color));
    }

    /**
     * Alias of applyBackground with no exclusions.
     */
    public static void applyTheme(Control control, Color background) { applyBackground(control, background); }

    /**
     * Gives the control the active theme's background and text colours; a theme that doesn't
     * define them (the light one) leaves the system colours.
     */
    public static void connectToPalette(Control control) {
        if (isNullOrDisposed(control)) {
            return;
        }
        Color background = t3.utils.gui.theming.Theme.getColor("primary-background", (Color) null);
        Color text = t3.utils.gui.theming.Theme.getColor("text", (Color) null);
        // Each colour is set only when it is non-null, so a colour the theme leaves out keeps the
        // control's current one.
        if (background != null) {
            control.setBackground(background);
        }
        if (text != null) {
            control.setForeground(text);
        }
    }

    /**
     * Depth-first walk: the action runs on a control before its children, and a control skipped by
     * the exclusions still has its children visited.
     */
    private static void applyRecursively(Control control, Class<?>[] excluded, java.util.function.Consumer<Control> action) {
        if (isNullOrDisposed(control)) {
            return;
        }
        boolean skip = false;
        for (Class<?> type : excluded) {
            // isInstance also matches subclasses, so a subclass of an excluded class is skipped
            // too; with no exclusions skip stays false and every control gets the action.
            skip |= type.isInstance(control);
        }
        if (!skip) {
            action.accept(control);
        }
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                applyRecursively(child, excluded, action);
            }
        }
    }

    /** Gives the header area the list background of wizard headers, down to its children. */
    public static void styleAsHeader(Composite header) {
        if (isAlive(header)) {
            Display display = header.getDisplay();
            // Both colours go down the whole tree, so labels and other children inside the header
            // match its background.
            applyBackground(header, display.getSystemColor(SWT.COLOR_LIST_BACKGROUND));
            applyForeground(header, display.getSystemColor(SWT.COLOR_LIST_FOREGROUND));
        }
    }

    /** Flat tabs with the selected tab in the list background colour. */
    public static void styleTabFolder(Composite folder) {
        // Nothing happens unless the composite is actually a CTabFolder; setSimple(true) gives the
        // tabs square, non-curved corners.
        if (isAlive(folder) && folder instanceof CTabFolder tabs) {
            tabs.setSimple(true);
            tabs.setSelectionBackground(tabs.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
            tabs.setSelectionForeground(tabs.getDisplay().getSystemColor(SWT.COLOR_LIST_FOREGROUND));
        }
    }

    /**
     * Alias of styleTabFolder.
     */
    public static void applyStyle(Composite folder) { styleTabFolder(folder); }

    /** The SWT colour as a JavaFX colour. */
    /**
     * A JavaFX panel (header above a scrolling column of nodes) in the composite, laid out in its GridLayout.
     */
    public static t3.utils.gui.fx.controls.ContextItem createContextItem(Composite parent, boolean grabWidth,
            boolean grabHeight, double contentWidth) {
        // The content width is rounded to whole pixels before the ContextItem is built: 120.5
        // becomes 121.
        return new t3.utils.gui.fx.controls.ContextItem(parent, grabWidth, grabHeight, (int) Math.round(contentWidth));
    }

    public static javafx.scene.paint.Color toFxColor(Color color) {
        // Alpha is mapped from SWT's 0-255 range to JavaFX's 0.0-1.0 opacity: an alpha of 128
        // gives about 0.502.
        return javafx.scene.paint.Color.rgb(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() / 255.0);
    }

    // ========================= Borders =========================

    /** Draws a one-pixel border in the colour on the chosen sides (top, bottom, left, right) of the control. */
    public static void drawBorder(GC gc, Control control, Color color, boolean top, boolean bottom, boolean left, boolean right) {
        if (isNullOrDisposed(control)) {
            return;
        }
        // For a Scrollable the client area leaves out scroll bars and trim, so the border is drawn
        // inside it; other controls use their full size from (0, 0).
        Rectangle area = control instanceof org.eclipse.swt.widgets.Scrollable scrollable
                ? scrollable.getClientArea()
                : new Rectangle(0, 0, control.getSize().x, control.getSize().y);
        // The last pixel column and row are width - 1 and height - 1: a 100 by 20 area at (0, 0)
        // draws the right side at x = 99 and the bottom at y = 19; the max with 0 keeps an empty
        // area from giving -1.
        int x2 = Math.max(0, area.x + area.width - 1);
        int y2 = Math.max(0, area.y + area.height - 1);
        // The GC's previous foreground is saved and put back after drawing, so a paint listener
        // sharing the GC keeps its own colour.
        Color old = gc.getForeground();
        gc.setForeground(color != null ? color : defaultBorderColor(control));
        if (top) gc.drawLine(area.x, area.y, x2, area.y);
        if (bottom) gc.drawLine(area.x, y2, x2, y2);
        if (left) gc.drawLine(area.x, area.y, area.x, y2);
        if (right) gc.drawLine(x2, area.y, x2, y2);
        gc.setForeground(old);
    }

    private static Color defaultBorderColor(Control control) {
        return control.getDisplay().getSystemColor(SWT.COLOR_GRAY);
    }

    /**
     * Without a colour the border is drawn in the system gray from defaultBorderColor.
     */
    public static void drawBorder(GC gc, Control control, boolean top, boolean bottom, boolean left, boolean right) {
        drawBorder(gc, control, null, top, bottom, left, right);
    }

    /**
     * These overloads and renamed forms all forward to the full drawBorder: those without a colour
     * use the gray default, those without side flags draw all four sides.
     */
    public static void drawBorder(GC gc, Control control, Color color) { drawBorder(gc, control, color, true, true, true, true); }
    public static void drawBorder(GC gc, Control control) { drawBorder(gc, control, null, true, true, true, true); }
    public static void paintBorder(GC gc, Control control) { drawBorder(gc, control); }

    public static void drawBorders(GC gc, Control control, Color color, boolean top, boolean bottom, boolean left, boolean right) {
        drawBorder(gc, control, color, top, bottom, left, right);
    }

    public static void drawBorders(GC gc, Control control, boolean top, boolean bottom, boolean left, boolean right) {
        drawBorder(gc, control, null, top, bottom, left, right);
    }

    public static void drawBorderSides(GC gc, Control control, Color color, boolean top, boolean bottom, boolean left, boolean right) {
        drawBorder(gc, control, color, top, bottom, left, right);
    }

    public static void drawFrame(GC gc, Control control, Color color, boolean top, boolean bottom, boolean left, boolean right) {
        drawBorder(gc, control, color, top, bottom, left, right);
    }

    public static void paintFrame(GC gc, Control control, boolean top, boolean bottom, boolean left, boolean right) {
        drawBorder(gc, control, null, top, bottom, left, right);
    }

    /**
     * A composite spanning the given number of grid columns whose border is painted on the chosen
     * sides (top, bottom, left, right).
     */
    public static Composite createGroup(Composite parent, int span, boolean top, boolean bottom, boolean left, boolean right) {
        Composite group = new Composite(parent, SWT.NONE);
        group.setLayout(new GridLayout());
        // The GridData assumes the parent uses a GridLayout; span is the number of columns the
        // group takes.
        group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, span, 1));
        // A paint listener is added only when at least one side is wanted; it redraws the border
        // in the default gray on every paint.
        if (top || bottom || left || right) {
            group.addPaintListener(e -> drawBorder(e.gc, group, null, top, bottom, left, right));
        }
        return group;
    }

    // ========================= Separators and spacers =========================

    private static int columnsOf(Composite parent) {
        Layout layout = parent.getLayout();
        // Non-grid layouts count as one column, and a GridLayout with numColumns below 1 is also
        // treated as 1, so a span is always at least 1.
        return layout instanceof GridLayout grid ? Math.max(1, grid.numColumns) : 1;
    }

    /** A horizontal separator line across all grid columns of the parent. */
    public static Label addSeparator(Composite parent) {
        // Spanning every column makes the line cross the whole grid row: in a three-column grid it
        // gets span (3, 1).
        return addSeparator(parent, new Point(columnsOf(parent), 1), new Point(0, 0));
    }

    /** A horizontal separator line with the given grid span (columns, rows) and indent (x, y). */
    public static Label addSeparator(Composite parent, Point span, Point indent) {
        Label separator = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, span.x, span.y);
        data.horizontalIndent = indent.x;
        data.verticalIndent = indent.y;
        separator.setLayoutData(data);
        return separator;
    }

    /**
     * Each of these forwarders adds one horizontal separator Label spanning all the parent's grid
     * columns and returns it, so every call adds another line.
     */
    public static Label addPlainSeparator(Composite parent, Point span) { return addSeparator(parent, span, new Point(0, 0)); }
    public static Label createSeparator(Composite parent) { return addSeparator(parent); }
    public static Label prepareLayout(Composite parent) { return addSeparator(parent); }
    public static Label prepare(Composite parent) { return addSeparator(parent); }
    public static Label applyDefaults(Composite parent) { return addSeparator(parent); }
    public static Label configureRoot(Composite parent) { return addSeparator(parent); }
    public static Label applyTabLayout(Composite parent) { return addSeparator(parent); }
    public static Label styleComposite(Composite parent) { return addSeparator(parent); }
    public static Label applyCompactLayout(Composite parent) { return addSeparator(parent); }
    public static Label balance(Composite parent) { return addSeparator(parent); }
    public static Label markScrollable(Composite parent) { return addSeparator(parent); }
    public static Label enableScrolling(Composite parent) { return addSeparator(parent); }
    public static Label prepareButtonBar(Composite parent) { return addSeparator(parent); }

    /** A vertical separator line with the given layout data. */
    public static Label createSeparator(Composite parent, Object layoutData) {
        // The layout data is passed through unchecked, so it must match the parent's layout type.
        Label separator = new Label(parent, SWT.SEPARATOR | SWT.VERTICAL);
        separator.setLayoutData(layoutData);
        return separator;
    }

    /** A vertical separator line filling the height of its grid cell. */
    public static Label createVerticalSeparator(Composite parent) {
        return createSeparator(parent, new GridData(SWT.CENTER, SWT.FILL, false, true));
    }

    /** An empty cell filling one grid row. */
    public static Label addSpacer(Composite parent) {
        // The spacer spans every grid column, so it fills one whole row and pushes the following
        // controls to the next row.
        return addSpacer(parent, new Point(columnsOf(parent), 1));
    }

    /** An empty cell with the given grid span (columns, rows). */
    public static Label addSpacer(Composite parent, Point span) {
        Label spacer = new Label(parent, SWT.NONE);
        spacer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, span.x, span.y));
        return spacer;
    }

    /** An empty cell with the given layout data. */
    public static Label addSpacer(Composite parent, Object layoutData) {
        Label spacer = new Label(parent, SWT.NONE);
        spacer.setLayoutData(layoutData);
        return spacer;
    }

    /**
     * Both forward to addSpacer and add one empty Label with the given span.
     */
    public static Label setSpacing(Composite parent, Point span) { return addSpacer(parent, span); }
    public static Label setLayoutSpacing(Composite parent, Point span) { return addSpacer(parent, span); }

    /** A separator tool item. */
    public static ToolItem addSeparator(ToolBar toolBar) {
        return new ToolItem(toolBar, SWT.SEPARATOR);
    }

    /** A separator tool item of the given width (at 96 DPI). */
    public static ToolItem addSeparator(ToolBar toolBar, int width) {
        ToolItem item = new ToolItem(toolBar, SWT.SEPARATOR);
        // The width is scaled: at 144 DPI a width of 10 becomes 15.
        item.setWidth(scaleX(width));
        return item;
    }

    /**
     * Both add a plain separator item with the platform's default width.
     */
    public static ToolItem addToolSeparator(ToolBar toolBar) { return addSeparator(toolBar); }
    public static ToolItem addTrailingSeparator(ToolBar toolBar) { return addSeparator(toolBar); }

    /**
     * A separator tool item of the given width (at 96 DPI) holding a control: a vertical line when
     * {@code line} is set, else a blank label.
     */
    public static ToolItem createSeparatorItem(ToolBar toolBar, int width, boolean line) {
        ToolItem item = new ToolItem(toolBar, SWT.SEPARATOR);
        // The label is created as a child of the tool bar itself, which ToolItem.setControl
        // requires of the control it shows.
        Label control = new Label(toolBar, line ? SWT.SEPARATOR | SWT.VERTICAL : SWT.NONE);
        item.setWidth(scaleX(width));
        item.setControl(control);
        return item;
    }

    /**
     * Forwarders to createSeparatorItem; addSpacer always passes false, so its item holds a blank
     * label rather than a line.
     */
    public static ToolItem addSeparator(ToolBar toolBar, int width, boolean line) { return createSeparatorItem(toolBar, width, line); }
    public static ToolItem createSpacer(ToolBar toolBar, int width, boolean line) { return createSeparatorItem(toolBar, width, line); }
    public static ToolItem addSpacer(ToolBar toolBar, int width) { return createSeparatorItem(toolBar, width, false); }

    /**
     * Gives the tool bar room for its largest item plus the padding (at 96 DPI): in height, or in
     * width when {@code horizontal} is set. Applies to a tool bar laid out with GridData.
     */
    public static void setButtonSize(ToolBar toolBar, int padding, boolean horizontal) {
        // GridData must already be set on the tool bar; with other or no layout data nothing
        // changes.
        if (isNullOrDisposed(toolBar) || !(toolBar.getLayoutData() instanceof GridData data)) {
            return;
        }
        int largest = 0;
        for (ToolItem item : toolBar.getItems()) {
            Rectangle bounds = item.getBounds();
            // When every item reports 0 in the chosen direction, largest stays 0 and no hint is
            // set at all.
            largest = Math.max(largest, horizontal ? bounds.width : bounds.height);
        }
        if (largest > 0) {
            if (horizontal) {
                data.widthHint = largest + scaleX(padding);
            } else {
                // Example: items 24 pixels high with padding 4 at 144 DPI give heightHint 24 + 6 =
                // 30.
                data.heightHint = largest + scaleY(padding);
            }
            // The parent is laid out again so the new hint takes effect at once.
            toolBar.getParent().layout(true);
        }
    }

    /** The first {@code count} items of the tool bar. */
    public static List<Widget> collectItems(ToolBar toolBar, int count) {
        List<Widget> items = new ArrayList<>();
        if (isAlive(toolBar)) {
            ToolItem[] all = toolBar.getItems();
            // Takes min(count, item count) items: a count of 5 on a three-item bar gives all
            // three, and a count of 0 or below gives an empty list.
            for (int i = 0; i < Math.min(count, all.length); i++) {
                items.add(all[i]);
            }
        }
        return items;
    }

    // ========================= Labels and help icons =========================

    /** A wrapping label, or a wrapping link when {@code link} is set, filling the row. */
    @SuppressWarnings("unchecked")
    public static <T extends Control> T createWrappedText(Composite parent, boolean link) {
        Control control = link ? new Link(parent, SWT.WRAP) : new Label(parent, SWT.WRAP);
        GridData data = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        data.widthHint = scaleX(WRAP_WIDTH_HINT);
        control.setLayoutData(data);
        // The unchecked cast lets callers assign the result straight to Label or Link; asking for
        // the other type throws ClassCastException at the caller's assignment.
        return (T) control;
    }

    /**
     * createLabelOrLink forwards as is; the one-argument createLabel always gives a wrapping
     * Label.
     */
    public static Control createLabelOrLink(Composite parent, boolean link) { return createWrappedText(parent, link); }
    public static Label createLabel(Composite parent) { return createWrappedText(parent, false); }

    /** A plain label with the given layout data. */
    public static Label createLabel(Composite parent, Object layoutData) {
        Label label = new Label(parent, SWT.NONE);
        label.setLayoutData(layoutData);
        return label;
    }

    /** A status label filling the width of its grid row. */
    public static Label createStatusLabel(Composite parent) {
        Label label = new Label(parent, SWT.NONE);
        // Spans all of the parent's grid columns, so the status label sits on its own row.
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, columnsOf(parent), 1));
        return label;
    }

    /**
     * Alias of createStatusLabel.
     */
    public static Label createSecondaryLabel(Composite parent) { return createStatusLabel(parent); }

    /** A composite with a grid of the given columns and margins, filling the width of its row. */
    public static Composite createOverlay(Composite parent, int columns, int marginLeft, int marginTop, int marginRight,
                                          int marginBottom) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(columns, false);
        // marginWidth and marginHeight are zeroed because GridLayout adds them to the per-side
        // margins; this way only the four given side margins apply.
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.marginLeft = marginLeft;
        layout.marginTop = marginTop;
        layout.marginRight = marginRight;
        layout.marginBottom = marginBottom;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return composite;
    }

    /** A page for a tab: a child of the folder filled by the factory's panel. */
    public static Composite createTab(Composite folder, Function<? super Composite, ? extends Control> factory) {
        Composite page = new Composite(folder, SWT.NONE);
        // FillLayout makes the factory's single control fill the page; no tab item is created
        // here, and the page rather than the factory's control is returned.
        page.setLayout(new org.eclipse.swt.layout.FillLayout());
        factory.apply(page);
        return page;
    }

    /** A bordered tab folder whose pages are added by title (e.g. the lower panels of a tab). */
    public static PipelineBar createPipelineBar(Composite parent) {
        return new PipelineBar(parent, true);
    }

    /** A new tab at the end of the folder. */
    public static CTabItem createTabItem(CTabFolder folder, int style) {
        return new CTabItem(folder, style);
    }

    /**
     * Both forward to createTab: a FillLayout page filled by the factory, under any parent.
     */
    public static Composite createChild(Composite parent, Function<? super Composite, ? extends Control> factory) {
        return createTab(parent, factory);
    }

    public static Composite createPage(Composite parent, Function<? super Composite, ? extends Control> factory) {
        return createTab(parent, factory);
    }

    /** A flat tool bar holding one info icon whose tool tip is the text wrapped at the width (at 96 DPI). */
    public static ToolBar createInfoBar(Composite parent, String text, int width) {
        ToolBar toolBar = new ToolBar(parent, SWT.FLAT);
        addMessageItem(toolBar, text, width);
        return toolBar;
    }

    /**
     * Adds an info icon item whose tool tip is the text wrapped at the width (at 96 DPI); a click shows
     * the text in a balloon.
     */
    public static ToolItem addMessageItem(ToolBar toolBar, String text, int width) {
        ToolItem item = new ToolItem(toolBar, SWT.PUSH);
        // The icon is the system information image shrunk to 16 by 16 and shared per display; when
        // the system has none, the item shows "?" as text instead.
        Image image = infoImage(toolBar.getDisplay());
        if (image != null) {
            item.setImage(image);
        } else {
            item.setText("?");
        }
        // Wrapping is computed once, when the item is created, in the tool bar's font; the width
        // is scaled first, so 300 at 144 DPI wraps at 450 pixels.
        String wrapped = wrap(toolBar, text, scaleX(width));
        item.setToolTipText(wrapped);
        item.addListener(SWT.Selection, e -> {
            // An empty text still yields an item, but clicking it shows no balloon.
            if (wrapped.isEmpty()) {
                return;
            }
            // A new balloon is created on every click, parented to the tool bar's shell, and hides
            // itself because auto-hide is on.
            ToolTip tip = new ToolTip(toolBar.getShell(), SWT.BALLOON | SWT.ICON_INFORMATION);
            tip.setMessage(wrapped);
            Rectangle bounds = item.getBounds();
            // Anchored at the middle of the item's bottom edge, converted from tool-bar to screen
            // coordinates: item bounds (10, 0, 20, 22) give the tool-bar point (20, 22).
            tip.setLocation(toolBar.toDisplay(bounds.x + bounds.width / 2, bounds.y + bounds.height));
            tip.setAutoHide(true);
            tip.setVisible(true);
        });
        return item;
    }

    /**
     * Alias of addMessageItem: each call adds another info item to the tool bar.
     */
    public static ToolItem setTooltip(ToolBar toolBar, String text, int width) { return addMessageItem(toolBar, text, width); }

    /** An info icon in the next grid cell of the parent, showing the text (wrapped at the width) on hover. */
    public static ToolBar addHelpHint(Composite parent, String text, int width) {
        ToolBar toolBar = createInfoBar(parent, text, width);
        // Layout data is set only under a GridLayout, where GridData is the expected type; under
        // other layouts the tool bar gets none.
        if (parent.getLayout() instanceof GridLayout) {
            toolBar.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        }
        return toolBar;
    }

    /**
     * The forms without a width wrap at DEFAULT_HINT_WIDTH, 300 pixels at 96 DPI.
     */
    public static ToolBar addHelpHint(Composite parent, String text) { return addHelpHint(parent, text, DEFAULT_HINT_WIDTH); }
    public static ToolBar addHelpIcon(Composite parent, String text) { return addHelpHint(parent, text, DEFAULT_HINT_WIDTH); }
    public static ToolBar addHint(Composite parent, String text, int width) { return addHelpHint(parent, text, width); }
    public static ToolBar addDescription(Composite parent, String text, int width) { return addHelpHint(parent, text, width); }
    public static ToolBar addInfoLabel(Composite parent, String text) { return addHelpHint(parent, text, DEFAULT_HINT_WIDTH); }

    private static Image infoImage(Display display) {
        Object cached = display.getData(INFO_IMAGE_KEY);
        // A cached image is reused only while it is undisposed; otherwise a new one is built and
        // replaces it in the display's data.
        if (cached instanceof Image image && !image.isDisposed()) {
            return image;
        }
        // The system image belongs to the display and is not disposed here; a scaled copy is made
        // instead, and that copy is owned by this code.
        Image system = display.getSystemImage(SWT.ICON_INFORMATION);
        if (system == null) {
            return null;
        }
        ImageData data = system.getImageData().scaledTo(16, 16);
        Image image = new Image(display, data);
        display.setData(INFO_IMAGE_KEY, image);
        // disposeExec frees the copy when the display is disposed, so the cached image lives
        // exactly as long as its display.
        display.disposeExec(image::dispose);
        return image;
    }

    /** Breaks the text into lines no wider than the width in pixels, in the control's font. */
    private static String wrap(Control control, String text, int width) {
        // Null or empty text gives an empty string, which addMessageItem uses to skip the balloon.
        if (text == null || text.isEmpty()) {
            return "";
        }
        GC gc = new GC(control);
        try {
            StringBuilder out = new StringBuilder();
            // The limit -1 keeps trailing empty strings, so blank lines and a final newline
            // survive: "a", a blank line and "b" stay three paragraphs.
            String[] paragraphs = text.split("\n", -1);
            for (int p = 0; p < paragraphs.length; p++) {
                if (p > 0) {
                    out.append('\n');
                }
                StringBuilder line = new StringBuilder();
                // Words are split on single spaces, so runs of spaces give empty words that are
                // kept as extra spaces; a word wider than the width by itself is never broken and
                // gets a line of its own.
                for (String word : paragraphs[p].split(" ")) {
                    String candidate = line.length() == 0 ? word : line + " " + word;
                    // A break happens only when the line already has text, so the first word of a
                    // line is always taken. Example at width 100: "alpha beta" measures 90 and
                    // "alpha beta gamma" 130, so "alpha beta" is written out and gamma starts the
                    // next line.
                    if (line.length() > 0 && gc.textExtent(candidate).x > width) {
                        out.append(line).append('\n');
                        line.setLength(0);
                        line.append(word);
                    } else {
                        line.setLength(0);
                        line.append(candidate);
                    }
                }
                out.append(line);
            }
            return out.toString();
        } finally {
            // The GC is disposed in finally because it holds a native resource.
            gc.dispose();
        }
    }

    // ========================= Links and menus =========================

    /** Opens link targets that are web or mail addresses in the system browser or mail client. */
    public static void openLinksExternally(Link link) {
        if (isNullOrDisposed(link)) {
            return;
        }
        link.addListener(SWT.Selection, e -> {
            String target = e.text;
            // Only http, https, mailto and ftp targets, in any letter case, are launched; other
            // targets are ignored here. Each call adds one more listener, so calling it twice on a
            // link launches each target twice.
            if (target != null && target.matches("(?i)(https?|mailto|ftp):.*")) {
                // Program.launch returns false when no program could open the target; that is only
                // logged as a warning.
                if (!Program.launch(target)) {
                    Logger.warn("Could not open link " + target);
                }
            }
        });
    }

    /**
     * Alias of openLinksExternally.
     */
    public static void enableLinks(Link link) { openLinksExternally(link); }

    /** Link colour from the system, and web addresses opened externally. */
    public static void styleLink(Link link) {
        if (isNullOrDisposed(link)) {
            return;
        }
        // COLOR_LINK_FOREGROUND is the platform's link colour, set explicitly on the Link.
        link.setLinkForeground(link.getDisplay().getSystemColor(SWT.COLOR_LINK_FOREGROUND));
        openLinksExternally(link);
    }

    /**
     * All three forward to styleLink.
     */
    public static void applyLinkStyle(Link link) { styleLink(link); }
    public static void styleAsLink(Link link) { styleLink(link); }
    public static void adjustLink(Link link) { styleLink(link); }

    /** Sets the pop-up menu of the control. */
    public static void attachMenu(Control control, Menu menu) {
        if (isAlive(control)) {
            control.setMenu(menu);
        }
    }

    /** Shows the drop-down menu right below the tool item. */
    public static void attachMenu(ToolItem item, Menu menu) {
        if (isNullOrDisposed(item) || isNullOrDisposed(menu)) {
            return;
        }
        // The menu opens at the item's bottom-left corner, converted to screen coordinates through
        // the tool bar; setVisible(true) shows it at once rather than attaching it for later.
        Rectangle bounds = item.getBounds();
        menu.setLocation(item.getParent().toDisplay(bounds.x, bounds.y + bounds.height));
        menu.setVisible(true);
    }

    /** A pop-up menu on the control with one item copying the control's text to the clipboard. */
    public static Menu attachCopyMenu(Control control) {
        Menu menu = new Menu(control);
        MenuItem copy = new MenuItem(menu, SWT.PUSH);
        copy.setText("&Copy");
        copy.addListener(SWT.Selection, e -> {
            // The text is read when Copy is chosen, not when the menu is built, so it reflects the
            // control's current content.
            String text = textOf(control);
            // Empty text leaves the clipboard untouched; the Clipboard is a native resource,
            // created for each copy and disposed in finally.
            if (!text.isEmpty()) {
                Clipboard clipboard = new Clipboard(control.getDisplay());
                try {
                    clipboard.setContents(new Object[]{text}, new Transfer[]{TextTransfer.getInstance()});
                } finally {
                    clipboard.dispose();
                }
            }
        });
        // This replaces any pop-up menu the control already had.
        control.setMenu(menu);
        return menu;
    }

    // ========================= Layout =========================

    /** Lays the composite out again, flushing the cached sizes of all descendants. */
    public static void relayout(Composite composite) {
        if (isAlive(composite)) {
            // layout(true, true) flushes cached sizes and lays out every descendant, not just the
            // direct children.
            composite.layout(true, true);
        }
    }

    /**
     * Both forward to relayout.
     */
    public static void layoutAll(Composite composite) { relayout(composite); }
    public static void disableCache(Composite composite) { relayout(composite); }

    /** Hides the control and takes it out of its grid layout. */
    public static void hideFromLayout(Control control) {
        if (isNullOrDisposed(control)) {
            return;
        }
        if (control.getLayoutData() instanceof GridData data) {
            // exclude makes GridLayout skip the control's cell so it takes no space; hiding alone
            // would leave an empty gap.
            data.exclude = true;
        }
        control.setVisible(false);
        // The parent is laid out again so the freed space is used at once.
        control.getParent().layout(true);
    }

    /** The last child of the composite, or null when it has none. */
    public static Control getLastChild(Composite composite) {
        // Unlike most methods here, the composite must not be null or disposed; an empty composite
        // gives null.
        Control[] children = composite.getChildren();
        return children.length == 0 ? null : children[children.length - 1];
    }

    /** Scrolls the nearest enclosing ScrolledComposite to its bottom once pending layout is done. */
    public static void scrollToBottom(Control control) {
        Control current = control;
        // Walks up through the parents; without an enclosing ScrolledComposite current ends as
        // null and nothing happens.
        while (current != null && !(current instanceof ScrolledComposite)) {
            current = current.getParent();
        }
        if (current instanceof ScrolledComposite scrolled) {
            // Deferred with asyncExec so pending layout and size changes apply first; the y origin
            // is set to the content's full height, which ScrolledComposite keeps within its scroll
            // range, leaving the view at the bottom.
            asyncExec(scrolled, () -> {
                Control content = scrolled.getContent();
                if (isAlive(content)) {
                    scrolled.setOrigin(0, content.getSize().y);
                }
            });
        }
    }

    /** The tab item whose control is the control or one of its ancestors, or null. */
    public static CTabItem findTabItem(Control control) {
        Control current = control;
        // Climbs from the control towards its shell; at each level a CTabFolder parent is searched
        // for an item whose control is exactly the current one, so the innermost enclosing tab
        // wins, and the walk ends with null once a parent is null.
        while (isAlive(current)) {
            Composite parent = current.getParent();
            if (parent instanceof CTabFolder folder) {
                for (CTabItem item : folder.getItems()) {
                    if (item.getControl() == current) {
                        return item;
                    }
                }
            }
            current = parent;
        }
        return null;
    }

    // ========================= Shells =========================

    /** The monitor showing the shell, else the primary monitor. */
    public static Monitor getMonitor(Shell shell) {
        // Shell.getMonitor is called only on a live shell; a null result from it also falls back
        // to the primary monitor.
        Monitor monitor = isAlive(shell) ? shell.getMonitor() : null;
        return monitor != null ? monitor : getDisplay().getPrimaryMonitor();
    }

    /** The top-level shell above the shell (the shell itself when it has no parent shell). */
    public static Shell getRootShell(Shell shell) {
        Shell root = shell;
        // Shell.getParent returns a Composite, and the loop climbs only while it is a Shell; the
        // shell passed in must not be null.
        while (root.getParent() instanceof Shell parent) {
            root = parent;
        }
        return root;
    }

    /** Brings the shell to the front: shows it, restores it when minimised and activates it. */
    public static void activate(Shell shell) {
        if (isNullOrDisposed(shell)) {
            return;
        }
        shell.setVisible(true);
        if (shell.getMinimized()) {
            shell.setMinimized(false);
        }
        shell.setActive();
    }

    /** Moves the shell to the front and gives it focus, even when another application is active. */
    public static void forceActive(Shell shell) {
        if (isAlive(shell)) {
            shell.forceActive();
        }
    }

    /** Gives the shell back its focus, for use after a dialog on it closed. */
    public static void restoreFocus(Shell shell) {
        // A hidden shell is left alone; otherwise it is activated and then given the focus.
        if (isAlive(shell) && shell.isVisible()) {
            shell.setActive();
            shell.setFocus();
        }
    }

    /** Centres the shell over the parent when it is first shown, kept inside the parent's monitor. */
    public static void placeRelativeTo(Shell parent, Shell shell) {
        if (isNullOrDisposed(parent) || isNullOrDisposed(shell)) {
            return;
        }
        shell.addListener(SWT.Show, new Listener() {
            @Override
            public void handleEvent(org.eclipse.swt.widgets.Event event) {
                // The placement waits for the first Show event so the shell's final size is known;
                // the listener then removes itself, so later showings keep wherever the user moved
                // the shell.
                shell.removeListener(SWT.Show, this);
                if (isNullOrDisposed(parent)) {
                    return;
                }
                Rectangle outer = parent.getBounds();
                Point size = shell.getSize();
                Rectangle area = getMonitor(parent).getClientArea();
                int x = outer.x + (outer.width - size.x) / 2;
                int y = outer.y + (outer.height - size.y) / 2;
                // Centred over the parent, then clamped into the parent's monitor client area:
                // with an area from x 0 and width 1920, a 600-wide shell centred at x 1500 is
                // pulled back to 1920 - 600 = 1320, and a negative x becomes 0; a shell wider than
                // the area ends at its left edge because max is applied last.
                x = Math.max(area.x, Math.min(x, area.x + area.width - size.x));
                y = Math.max(area.y, Math.min(y, area.y + area.height - size.y));
                shell.setLocation(x, y);
            }
        });
    }

    /** Stored bounds are per screen layout: this suffix names the size of the whole display. */
    public static String getBoundsKeySuffix(Shell shell) {
        // Uses the whole display's bounds across all monitors, so a 1920x1080 setup gives
        // ".1920x1080" and a different monitor arrangement reads and writes other keys.
        Rectangle bounds = (isAlive(shell) ? shell.getDisplay() : getDisplay()).getBounds();
        return "." + bounds.width + "x" + bounds.height;
    }

    /**
     * Alias of getBoundsKeySuffix.
     */
    public static String sashKey(Shell shell) { return getBoundsKeySuffix(shell); }

    /** Bounds cannot be stored for a shell that is gone. */
    public static boolean isBoundsStorageDisabled(Shell shell) {
        return isNullOrDisposed(shell);
    }

    /**
     * Restores the shell's bounds and maximised state stored under the key prefix (in the user
     * preferences) and stores them again when the shell closes. Bounds off every monitor are ignored.
     */
    public static void restoreState(Shell shell, String keyPrefix) {
        if (isNullOrDisposed(shell)) {
            return;
        }
        // userNodeForPackage stores the values per user under this class's package node, shared by
        // every caller, so key prefixes must differ between shells.
        Preferences prefs = Preferences.userNodeForPackage(SwtUtils.class);
        // Example: prefix "main" on a 1920x1080 display gives keys such as "main.1920x1080.width".
        String prefix = keyPrefix + getBoundsKeySuffix(shell) + ".";
        int width = prefs.getInt(prefix + "width", -1);
        int height = prefs.getInt(prefix + "height", -1);
        // A width or height of -1 means nothing was stored, and any non-positive value is treated
        // the same, so the shell keeps its current bounds.
        if (width > 0 && height > 0) {
            Rectangle bounds = new Rectangle(prefs.getInt(prefix + "x", 0), prefs.getInt(prefix + "y", 0), width, height);
            for (Monitor monitor : shell.getDisplay().getMonitors()) {
                // The stored bounds are applied only if they overlap some monitor's client area,
                // so a window saved on a monitor that is no longer attached does not open
                // off-screen.
                if (monitor.getClientArea().intersects(bounds)) {
                    shell.setBounds(bounds);
                    break;
                }
            }
        }
        // The maximised flag is applied after the bounds, so the restored bounds stay the shell's
        // normal size behind the maximised state.
        if (prefs.getBoolean(prefix + "maximized", false)) {
            shell.setMaximized(true);
        }
        shell.addListener(SWT.Close, e -> {
            // On close the maximised flag is always written, but bounds only while the shell is
            // neither maximised nor minimised, so the stored bounds stay the normal window size.
            boolean maximized = shell.getMaximized();
            prefs.putBoolean(prefix + "maximized", maximized);
            if (!maximized && !shell.getMinimized()) {
                Rectangle bounds = shell.getBounds();
                prefs.putInt(prefix + "x", bounds.x);
                prefs.putInt(prefix + "y", bounds.y);
                prefs.putInt(prefix + "width", bounds.width);
                prefs.putInt(prefix + "height", bounds.height);
            }
        });
    }

    /**
     * Calls the listener whenever the sash's panes are resized, so the caller can store the weights.
     * The caller sets the initial weights itself.
     */
    public static void restoreSash(Shell shell, String id, Composite sash, Listener onChange) {
        if (isNullOrDisposed(sash)) {
            return;
        }
        // A listener is added to each pane present now; panes added later get none. onChange fires
        // on every Resize of any pane, so one drag can bring several calls.
        for (Control child : sash.getChildren()) {
            child.addListener(SWT.Resize, onChange);
        }
    }

    /** Opens a resizable window showing the document as indented JSON. */
    public static Shell showJson(Shell parent, Document document) {
        // The shell is created as a child of the parent, so it is disposed together with it;
        // RESIZE lets the user enlarge the JSON view.
        Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE);
        shell.setText("JSON");
        shell.setLayout(new GridLayout(1, false));
        StyledText text = new StyledText(shell, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
        text.setFont(JFaceResources.getTextFont());
        // A null document shows an empty text; otherwise toJson with indent on writes the document
        // over several indented lines.
        text.setText(document == null ? "" : document.toJson(JsonWriterSettings.builder().indent(true).build()));
        text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        Button close = new Button(shell, SWT.PUSH);
        close.setText("Close");
        close.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        close.addListener(SWT.Selection, e -> shell.close());
        shell.setDefaultButton(close);
        // The size is set before open(), which fires the Show event that placeRelativeTo waits
        // for, so the window appears centred at its scaled size; a null parent skips the centring.
        shell.setSize(scaleX(640), scaleY(520));
        placeRelativeTo(parent, shell);
        shell.open();
        return shell;
    }

    /** A cascading item with its submenu, appended to the menu. */
    public static MenuGroup createMenuGroup(Menu menu, String text, Image image) {
        // Appends by passing the current item count as the index.
        return createMenuGroup(menu, text, image, menu.getItemCount());
    }

    /** A cascading item with its submenu, inserted at the index. */
    public static MenuGroup createMenuGroup(Menu menu, String text, Image image, int index) {
        // An index past the end is clamped to the item count, so it appends: index 7 on a menu of
        // three items inserts at 3.
        MenuItem item = new MenuItem(menu, SWT.CASCADE, Math.min(index, menu.getItemCount()));
        item.setText(text);
        if (image != null) {
            item.setImage(image);
        }
        // Creating the Menu with the item as parent makes it a drop-down menu that setMenu can
        // attach to the cascade item.
        Menu submenu = new Menu(item);
        item.setMenu(submenu);
        return new MenuGroup(item, submenu);
    }

    /**
     * A message of the program's message table by number. The table is not part of this source tree, so the
     * message shows as its number.
     */
    public static String message(int id) {
        // Every id maps to "#" followed by its number: 42 gives "#42".
        return "#" + id;
    }
}
