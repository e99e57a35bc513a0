package t3.utils.keybinding;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Control;

/**
 * Utility class to create SWT listeners that dispatch into a {@link ShortcutTable}. Non-StyledText
 * controls should use {@link #attachTo} or {@link #createKeyListener(ShortcutTable)}, and StyledText
 * controls can use {@link #attachToText(StyledText, ShortcutTable)} or
 * {@link #createVerifyKeyListener(ShortcutTable)}.
 */
public class KeyListeners {
    /**
     * Creates a key listener that delegates key presses to the table. The data object passed to the
     * binding conditions is null.
     *
     * @return the new listener
     * @see ShortcutTable#trigger(int, int, Object)
     */
    public static KeyListener createKeyListener(ShortcutTable table) {
        // Reacts to key presses only; key releases are ignored.
        return KeyListener.keyPressedAdapter(e -> dispatchKey(e, table));
    }

    /**
     * Creates a verify key listener that delegates to the table. Only applicable to StyledText
     * controls. The data object passed to the binding conditions is null.
     *
     * @return the new listener
     * @see ShortcutTable#trigger(int, int, Object)
     */
    public static VerifyKeyListener createVerifyKeyListener(ShortcutTable shortcutTable) {
        // A verify key event arrives before StyledText handles the key, so clearing doit stops
        // insertion and the default action.
        return e -> dispatchKey(e, shortcutTable);
    }

    /**
     * Creates a traverse listener that cancels the traversal when the table has a binding for the key.
     */
    public static TraverseListener createTraverseListener(ShortcutTable shortcutTable) {
        return e -> {
            // Traversal keys such as Tab are handled before key events. Setting doit to false here
            // keeps the key on the control, so the key listener can still trigger the binding.
            if (e.doit && shortcutTable.isBound(e.keyCode, e.stateMask)) {
                e.doit = false;
            }
        };
    }

    /**
     * Adds the necessary listeners to the control to dispatch key events to the provided shortcut table:
     * - Key binding events
     * - Traverse (tab focus) bindings
     *
     * @see #createKeyListener(ShortcutTable)
     * @see #createTraverseListener(ShortcutTable)
     */
    public static void attachTo(Control control, ShortcutTable table) {
        control.addKeyListener(createKeyListener(table));
        control.addTraverseListener(createTraverseListener(table));
    }

    /**
     * Adds the necessary listeners to the text control to dispatch key events to the provided shortcut table:
     * - Key binding events
     * - Traverse (tab focus) bindings
     *
     * @see #createVerifyKeyListener(ShortcutTable)
     * @see #createTraverseListener(ShortcutTable)
     */
    public static void attachToText(StyledText text, ShortcutTable table) {
        text.addVerifyKeyListener(createVerifyKeyListener(table));
        text.addTraverseListener(createTraverseListener(table));
    }

    private static void dispatchKey(KeyEvent e, ShortcutTable table) {
        // An event already cancelled by another listener is skipped. An action that returns false
        // leaves doit set, so default handling continues.
        if (e.doit && table.trigger(e.keyCode, e.stateMask, null)) {
            e.doit = false;
        }
    }
}
