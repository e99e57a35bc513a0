package t3.utils.keybinding;

import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Builder for the creation and registration of new key {@link Binding}s.
 *
 * @see ShortcutTable
 */
public class BindingBuilder {
    private final KeyMatcher matcher;
    private Predicate condition;
    final ShortcutTable table;

    BindingBuilder(ShortcutTable table, KeyMatcher matcher) {
        this.table = table;
        // With this default, a binding built without enabledIf or withCondition is always active.
        this.condition = d -> true;
        this.matcher = matcher;
    }

    /**
     * Sets a condition on when a {@link Binding} is active.
     *
     * @param condition
     *         the predicate specifying whether a {@link Binding} is active
     * @return this builder
     */
    public BindingBuilder enabledIf(Supplier<Boolean> condition) {
        // The supplier ignores the data object and is asked again on every matching key press.
        return withCondition(data -> condition.get());
    }

    /**
     * Sets a condition on when a {@link Binding} is active.
     *
     * @param condition
     *         the condition specifying whether a {@link Binding} is active. The provided parameter will get the data
     *         object from the {@link ShortcutTable#trigger(int, int, Object)} call.
     * @return this builder
     */
    public BindingBuilder withCondition(Predicate condition) {
        // Replaces any earlier condition instead of combining with it, so only the last call
        // counts.
        this.condition = condition;
        return this;
    }

    /**
     * Creates and registers a new key {@link Binding} for the given runnable. The runnable will be run whenever the
     * key combination is pressed and the condition passes.
     *
     * @param runnable
     *         the runnable to execute, unless a condition failed
     * @return the newly created binding, which is now part of the binding table
     */
    public Binding bindRunnable(Runnable runnable) {
        // A plain runnable always reports the key as handled, so trigger returns true and the key
        // listeners cancel the event.
        final Binding binding = new Binding(table, matcher, condition, () -> {
            runnable.run();
            return true;
        });
        // Appended last, so it has lower priority than existing bindings for the same keys. The
        // builder can be reused, and each bind call registers another binding.
        table.bindings.add(binding);
        return binding;
    }

    /**
     * Creates and registers a new key {@link Binding} for the given action. The action will be run whenever the key
     * combination is pressed and the condition passes.
     *
     * @param callback
     *         the runnable to execute, unless a condition failed. The runnable will return true if it handled the key.
     * @return the newly created binding, which is now part of the binding table
     */
    public Binding bindCallback(BooleanAction callback) {
        final Binding binding = new Binding(table, matcher, condition, callback);
        table.bindings.add(binding);
        return binding;
    }

    /**
     * Same as {@link #enabledIf(Supplier)}.
     */
    public BindingBuilder enabledWhen(Supplier<Boolean> condition) {
        return enabledIf(condition);
    }

    /**
     * Same as {@link #bindRunnable(Runnable)}.
     */
    public Binding perform(Runnable runnable) {
        return bindRunnable(runnable);
    }

    /**
     * Same as {@link #bindRunnable(Runnable)}.
     */
    /** Same as {@link #bindRunnable(Runnable)}. */
    public Binding runAction(Runnable runnable) {
        return bindRunnable(runnable);
    }

    public Binding onTrigger(Runnable runnable) {
        return bindRunnable(runnable);
    }

    /** Same as {@link #bindCallback(BooleanAction)}. */
    public Binding onTrigger(BooleanAction callback) {
        return bindCallback(callback);
    }

    /** Same as {@link #bindRunnable(Runnable)}. */
    public Binding thenRun(Runnable runnable) {
        return bindRunnable(runnable);
    }

    /** Same as {@link #bindRunnable(Runnable)}. */
    public Binding setAction(Runnable runnable) {
        return bindRunnable(runnable);
    }

    /** Same as {@link #bindRunnable(Runnable)}. */
    public Binding withHandler(Runnable runnable) {
        return bindRunnable(runnable);
    }
}
