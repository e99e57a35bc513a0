package t3.utils.keybinding;

import java.util.function.Predicate;

import org.apache.commons.lang3.Validate;

/**
 * Represents a binding between a set of key conditions (passed via a KeyMatcher) and a {@link BooleanAction} with an
 * optional {@link #condition}.
 *
 * @see BindingBuilder to create a new binding
 */
public class Binding {
    final KeyMatcher matcher;
    private final Predicate condition;
    final BooleanAction action;
    final ShortcutTable table;

    Binding(ShortcutTable table, KeyMatcher matcher, Predicate condition, BooleanAction action) {
        this.table = table;
        // Validate.notNull throws on a null condition or action, so passes and trigger can use
        // them without null checks.
        Validate.notNull(condition);
        Validate.notNull(action);

        this.matcher = matcher;
        this.condition = condition;
        this.action = action;
    }

    /**
     * Checks whether the provided data passes this binding's condition.
     *
     * @see BindingBuilder#enabledIf(java.util.function.Supplier)
     * @see BindingBuilder#withCondition(Predicate)
     */
    final boolean passes(Object data) {
        // Reached only after the matcher has accepted the key, so conditions run once per matching
        // key press.
        return condition.test(data);
    }
}
