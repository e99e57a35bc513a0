package t3.utils.keybinding;

import java.util.Objects;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.bindings.keys.SWTKeySupport;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;

/**
 * Represents an SWT-style accelerator combination (= a key + modifier state). Always construct via a static method,
 * such as {@link #of(int, int)}.
 */
public class Accelerator implements KeyMatcher {
    private final int modifiers;
    private final int keyCode;

    /**
     * Constructs a new accelerator with the provided modifiers and key code.
     */
    public static Accelerator of(int modifiers, int keyCode) {
        return new Accelerator(modifiers, keyCode);
    }

    /**
     * Constructs a new accelerator of just the provided key code.
     */
    public static Accelerator ofKeyCode(int keyCode) {
        return new Accelerator(0, keyCode);
    }

    /**
     * Constructs a new accelerator from a combined SWT-style key code (= keyCode | stateMask).
     */
    public static Accelerator fromCombined(int combinedCode) {
        // For example, SWT.CTRL | 's' splits into modifiers SWT.CTRL and key 's', and 's' is then
        // normalized to 'S'. Bits outside the mask, such as SWT.KEYCODE_BIT, stay with the key.
        return of(combinedCode & SWT.MODIFIER_MASK, combinedCode & ~SWT.MODIFIER_MASK);
    }

    /**
     * Constructs a new accelerator from a key event, using an unmodified keyCode.
     */
    public static Accelerator fromEvent(KeyEvent event) {
        // Uses the raw key code instead of the typed character, so held modifiers do not change
        // the key part.
        return fromCombined(SWTKeySupport.convertEventToUnmodifiedAccelerator(event));
    }

    private Accelerator(int modifiers, int keyCode) {
        // Rejects any bit outside SWT.MODIFIER_MASK, which catches swapped arguments such as
        // of('s', SWT.CTRL).
        if ((modifiers & SWT.MODIFIER_MASK) != modifiers) {
            throw new IllegalArgumentException("Invalid stateMask. Only modifiers are allowed as a stateMask. Have you mixed up your arguments perhaps?");
        }

        this.modifiers = modifiers;
        // Stored normalized so 'a' and 'A' accelerators are equal. matches compares incoming codes
        // as given, so callers pass normalized codes.
        this.keyCode = ShortcutUtils.normalizeKeyCode(keyCode);
    }

    /**
     * Checks whether this accelerator is triggered by the provided event specification.
     */
    @Override
    public boolean matches(int keyCode, int stateMask) {
        // Only modifier bits count; mouse button bits in stateMask are ignored.
        return this.keyCode == keyCode && ShortcutUtils.sameModifiers(modifiers, stateMask);
    }

    /**
     * Returns the modifiers (state mask) of this accelerator.
     */
    public int getModifiers() {
        return modifiers;
    }

    /**
     * Returns the key code of this accelerator.
     */
    public int getKeyCode() {
        return keyCode;
    }

    /**
     * Returns the combined code of this accelerator.
     */
    public int getCombinedCode() {
        // The constructor keeps modifiers inside the mask, so OR-ing rebuilds the SWT-style code,
        // for example SWT.CTRL | 'S'.
        return modifiers | keyCode;
    }

    /**
     * Returns this accelerator as a user-readable format string.
     */
    public String format() {
        final KeyStroke keyStroke = SWTKeySupport.convertAcceleratorToKeyStroke(modifiers | keyCode);

        return SWTKeySupport.getKeyFormatterForPlatform().format(keyStroke);
    }

    /**
     * The accelerator as shown while it is being typed in the shortcut capture dialog; the same
     * user-readable form as {@link #format()}.
     */
    public String format2() {
        return format();
    }

    /**
     * Returns whether this accelerator has a relevant (non-modifier) key.
     */
    public boolean hasKeyCode() {
        // A modifier-only accelerator has key code 0.
        return keyCode != 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Accelerator combination = (Accelerator) o;
        return modifiers == combination.modifiers &&
                keyCode == combination.keyCode;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal accelerators hash alike.
        return Objects.hash(modifiers, keyCode);
    }

    @Override
    public String toString() {
        return format();
    }
}
