package t3.utils.keybinding;

import java.util.ArrayList;
import java.util.List;

/**
 * Central registry of all keyboard shortcut {@link Binding}s.
 */
public class ShortcutTable {
    /**
     * Kept in registration order. findBinding takes the first match, so an earlier binding wins
     * over a later one for the same keys.
     */
    final List<Binding> bindings = new ArrayList<>();

    /**
     * Returns a new {@link BindingBuilder} for this table, using the given matcher.
     */
    public BindingBuilder newBinding(KeyMatcher matcher) {
        return new BindingBuilder(this, matcher);
    }

    /**
     * Returns a new {@link BindingBuilder} for this table, using the given SWT accelerator combination.
     */
    public BindingBuilder bindAccelerator(int modifiers, int keyCode) {
        return newBinding(Accelerator.of(modifiers, keyCode));
    }

    /**
     * Returns a new {@link BindingBuilder} for this table, using a key code.
     */
    public BindingBuilder bindKey(int keyCode) {
        return newBinding(Accelerator.ofKeyCode(keyCode));
    }

    /**
     * Returns a new {@link BindingBuilder} for this table, using an {@link ShortcutAction}.
     * <p>
     * Note that any condition applies to all key combinations of the {@link ShortcutAction}.
     */
    public BindingBuilder bindAction(ShortcutAction action) {
        // ActionMatcher reads the action's key combinations at match time rather than at bind
        // time.
        return newBinding(new ActionMatcher(action));
    }

    /**
     * Same as {@link #bindAction(ShortcutAction)}.
     */
    public BindingBuilder bind(ShortcutAction action) {
        return bindAction(action);
    }

    /**
     * Same as {@link #bindAction(ShortcutAction)}.
     */
    public BindingBuilder register(ShortcutAction action) {
        return bindAction(action);
    }

    /**
     * The key code is normalized first, so 'a' and 'A' both match an Accelerator stored as 'A'. A
     * condition is tested only after its matcher accepts the key. Returns null when nothing
     * matches.
     */
    private Binding findBinding(int keyCode, int stateMask, Object data) {
        return bindings.stream()
                       .filter(b -> b.matcher.matches(ShortcutUtils.normalizeKeyCode(keyCode), stateMask)
                               && b.passes(data))
                       .findFirst()
                       .orElse(null);
    }

    /**
     * Returns whether the given key+modifiers specifies a binding.
     *
     * @param data
     *         the data to pass along to any binding's condition
     */
    public boolean hasBinding(int keyCode, int stateMask, Object data) {
        return findBinding(keyCode, stateMask, data) != null;
    }

    /**
     * Returns whether the given key+modifiers specifies a binding, passing null as data to the binding conditions.
     */
    public boolean isBound(int keyCode, int stateMask) {
        // Conditions that expect a data object will receive null here.
        return hasBinding(keyCode, stateMask, null);
    }

    /**
     * Removes the provided binding.
     */
    public void removeBinding(Binding binding) {
        // Binding does not override equals, so only this exact instance is removed. Removing an
        // absent binding does nothing.
        bindings.remove(binding);
    }

    /**
     * Notifies the shortcut manager of a key press. The action specified in the {@link Binding} specified by the
     * combination will be executed if it exists and if the {@link Binding Binding's} condition passes.
     *
     * @return true if the action was invoked and indicated that it handled the event, false if not
     * @see #hasBinding(int, int, Object)
     */
    public boolean trigger(int keyCode, int stateMask, Object data) {
        // Only the first passing binding runs. If its action returns false, later bindings are not
        // tried.
        final Binding binding = findBinding(keyCode, stateMask, data);
        if (binding != null) {
            return binding.action.run();
        }
        return false;
    }

    /**
     * Convenience for {@link #trigger(int, int, Object)}, using null data.
     */
    public boolean triggerKey(int keyCode, int stateMask) {
        return trigger(keyCode, stateMask, null);
    }
}
