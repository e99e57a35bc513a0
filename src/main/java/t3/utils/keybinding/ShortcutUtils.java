package t3.utils.keybinding;

import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolItem;

import app.utils.gui.AcceleratorWidget;
import t3.utils.settings.AppSettings;
import t3.utils.settings.ShortcutChangeListener;
import t3.utils.swt.SwtUtils;

public class ShortcutUtils {
    /**
     * Applies accelerator to the menu item.
     */
    public static void applyAccelerator(MenuItem item, ShortcutAction action) {
        // Null or disposed items are silently ignored.
        if (SwtUtils.isNullOrDisposed(item)) {
            return;
        }

        // Only the first accelerator is applied, and it is not refreshed here when shortcuts
        // change.
        item.setAccelerator(action.getFirstAccelerator());
    }

    /**
     * Binds a shortcut to an AcceleratorWidget. This is like
     * {@link AcceleratorWidget#setAccelerator(int, boolean)} but only requires a
     * {@link ShortcutAction}. The AcceleratorWidget is expected to dispatch an event when
     * pressing its accelerator.
     *
     * @see AcceleratorWidget#setAccelerator(int, boolean)
     */
    public static void bindWidget(AcceleratorWidget widget, ShortcutAction action, ShortcutTable table) {
        if (SwtUtils.isNullOrDisposed(widget)) {
            return;
        }

        final boolean b = true;
        // The extra binding below is removed from the table when the widget is disposed; its
        // condition checks that the widget is still alive and enabled before dispatching.
        widget.setAccelerator(action.getFirstAccelerator(), b);

        // Let the widget also respond to all the action's (other) shortcuts.
        final Binding binding = table.newBinding(
                (code, stateMask) ->
                        action.getKeyCombinations().stream()
                              .skip(1) // The first accelerator has already been handled by widget.setAccelerator()
                              .anyMatch(combi -> combi.matches(code, stateMask)))
             .withCondition((Predicate<Void>) d -> !widget.isDisposed() && widget.isEnabled())
             .bindRunnable(() -> widget.notifyListeners(SWT.Selection, new Event()));

        // Refresh the accelerator when shortcuts change
        final ShortcutChangeListener listener = changedSettings -> SwtUtils.runIfNotDisposed(widget, () -> {
            // Only changes to the "shortcutManager" setting trigger a refresh.
            if (changedSettings.contains("shortcutManager")) {
                widget.setAccelerator(action.getFirstAccelerator(), b);
            }
        });
        AppSettings.getInstance().addListener(listener);
        // Removing the listener on dispose stops the settings singleton from calling back into,
        // and holding on to, the disposed widget.
        widget.addDisposeListener(e -> AppSettings.getInstance().removeListener(listener));
        widget.addDisposeListener(e -> table.removeBinding(binding));
    }

    /**
     * Applies tooltip text to the tool item with an accelerator suffix.
     */
    public static void applyTooltip(ToolItem item, String prefix, ShortcutAction action, String suffix) {
        if (SwtUtils.isNullOrDisposed(item)) {
            return;
        }

        final String keyCombinationText = action.formatFirstKeyCombination();
        // For example, "Save" with "Ctrl+S" and an empty suffix gives "Save (Ctrl+S)". Without a
        // combination it gives "Save", with no empty parentheses.
        item.setToolTipText(prefix + (keyCombinationText.isEmpty() ? "" : " (" + keyCombinationText + ")") + suffix);
    }

    /**
     * Applies tooltip text to the tool item with an accelerator suffix. The tooltip will also be updated when shortcuts
     * are changed.
     *
     * @param suffix
     *         suffix to append
     */
    public static void applyTooltipAndRefresh(ToolItem item, String prefix, ShortcutAction action, String suffix) {
        // For a null or disposed item no listener is registered either.
        if (SwtUtils.isNullOrDisposed(item)) {
            return;
        }

        applyTooltip(item, prefix, action, suffix);

        final ShortcutChangeListener listener = changedSettings -> SwtUtils.runIfNotDisposed(item, () -> {
            if (changedSettings.contains("shortcutManager")) {
                applyTooltip(item, prefix, action, suffix);
            }
        });
        AppSettings.getInstance().addListener(listener);
        item.addDisposeListener(e -> AppSettings.getInstance().removeListener(listener));
    }

    /**
     * Applies tooltip text to the tool item. The tooltip will also be updated when
     * shortcuts are changed.
     */
    public static void applyTooltipWithoutSuffix(ToolItem item, String prefix, ShortcutAction action) {
        applyTooltipAndRefresh(item, prefix, action, "");
    }

    /**
     * Returns the "normalized" keycode for the given keycode: codes above {@code 0xFFFF} are returned unchanged,
     * letters are converted to upper case and every other code is returned unchanged.
     *
     * @param keyCode
     *         a non-accelerator keycode
     */
    public static int normalizeKeyCode(int keyCode) {
        // Codes above 0xFFFF cannot be BMP characters. SWT special keys such as arrows carry
        // SWT.KEYCODE_BIT and pass through unchanged.
        if (keyCode > 0xFFFF) {
            return keyCode;
        }
        // isDefined skips unassigned code points. For example, 'a' (0x61) becomes 'A' (0x41), and
        // '1' stays '1'.
        return Character.isDefined(keyCode) && Character.isLetter(keyCode)
                ? Character.toUpperCase(keyCode)
                : keyCode;
    }

    /**
     * Returns a {@link KeyMatcher} that matches keys pressed without any state mask that are accepted by
     * {@link SwtUtils#isPrintableKey(int)}.
     *
     * @return a new KeyMatcher
     */
    public static KeyMatcher plainKeyMatcher() {
        // Any modifier, Shift included, makes this fail.
        return (keyCode, stateMask) -> stateMask == 0 && SwtUtils.isPrintableKey(keyCode);
    }


    /**
     * Returns whether both masks contain the same modifiers, ignoring all bits outside {@link SWT#MODIFIER_MASK}.
     */
    public static boolean sameModifiers(int modifiers1, int modifiers2) {
        // For example, SWT.CTRL | SWT.BUTTON1 equals SWT.CTRL, because mouse button bits lie
        // outside SWT.MODIFIER_MASK.
        return (modifiers1 & SWT.MODIFIER_MASK) == (modifiers2 & SWT.MODIFIER_MASK);
    }
}
