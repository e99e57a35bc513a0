/*
 * Pure checks on SWT key codes and modifier masks, used to interpret keys in the chat input.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import org.eclipse.swt.SWT;

/**
 * The chat input's keys: Enter sends, Shift+Enter starts a new line.
 */
final class KeyBindings {
    private KeyBindings() {
    }

    static boolean isEnterKey(int keyCode) {
        // Carriage return, line feed and keypad Enter all count as Enter.
        return keyCode == SWT.CR || keyCode == SWT.LF || keyCode == SWT.KEYPAD_CR;
    }

    static boolean isNewlineModifier(int stateMask) {
        return (stateMask & SWT.SHIFT) != 0;
    }

    /** Enter without Ctrl, Alt or Command sends. */
    static boolean isSendModifier(int stateMask) {
        // Shift is ignored by this test, so Shift+Enter passes it too; only Ctrl, Alt or Command
        // make it false.
        return (stateMask & (SWT.CTRL | SWT.ALT | SWT.COMMAND)) == 0;
    }
}
