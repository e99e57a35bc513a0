/*
 * Lets components save their state as a TabDescriptorBase and be rebuilt from one. The instance
 * defaults add the component to PersistableRegistry so its state is collected for the session, or
 * drop it again. The static restore methods push the state onto the registry's per-thread stack
 * and build the component through the state's factory or a reflective (state, ComponentParams)
 * constructor. They then register the component and pop the state. While the state is pushed,
 * nested restore(type, params) calls made during the component's construction read their
 * sub-states from it. Actions queued by afterRestore run once the outermost restore has popped.
 */
package t3.utils.tabs;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Logger;

/**
 * A tab or component whose state can be saved as a {@link TabDescriptorBase} and rebuilt from it.
 * Implementors return their state under one of several names (getState, toDescriptor,
 * getPersistState, getSavedState or saveState); each default hands on to the next.
 */
public interface Persistable {

    /**
     * This chain of defaults ends in saveState, so overriding any one link is enough. With none
     * overridden the result is null.
     */
    default TabDescriptorBase getState() {
        return toDescriptor();
    }

    default TabDescriptorBase toDescriptor() {
        return getPersistState();
    }

    default TabDescriptorBase getPersistState() {
        return getSavedState();
    }

    default TabDescriptorBase getSavedState() {
        return saveState();
    }

    /**
     * The state to save, or null when this component keeps none.
     */
    default TabDescriptorBase saveState() {
        return null;
    }

    /**
     * Whether the saved state is used again on the next start.
     */
    default boolean isRestorable() {
        return true;
    }

    /**
     * Key under which the state is registered: the class's static getSubordinateStateKey() when it
     * has one, else the class name.
     */
    default String getWindowKey() {
        return getCompositeKey();
    }

    /**
     * getWindowKey and getCompositeKey give the same key, the one that restore(type, params) and
     * storeQueryBuilder use.
     */
    default String getCompositeKey() {
        return PersistableRegistry.stateKey(getClass());
    }

    /**
     * Whether the state is saved even while the component is not shown.
     */
    default boolean isAlwaysActive() {
        return false;
    }

    /**
     * Registers this live component so that its state is saved with the session.
     */
    default void registerState() {
        PersistableRegistry.register(this);
    }

    /**
     * Keeps this component's current state for the session: it stays registered, so its state is
     * saved with the session.
     */
    default void storeState() {
        registerState();
    }

    /**
     * Tells the session that this component's state changed, so that it is saved with the session.
     */
    default void stateChanged() {
        PersistableRegistry.register(this);
    }

    /**
     * Runs the action once the restore in progress has finished (at once when nothing is being restored), e.g.
     * to fill a view restored from its state after the view is complete.
     */
    default void afterRestore(Runnable action) {
        PersistableRegistry.afterRestore(action);
    }

    /**
     * Drops this component's registration; its state is no longer saved.
     */
    default void cleanup() {
        PersistableRegistry.unregister(this);
    }

    /**
     * The state being restored on this thread (inside a restore call), or null.
     */
    static TabDescriptorBase current() {
        return PersistableRegistry.current();
    }

    /**
     * Rebuilds a component of the given type from its saved state: with the state's factory or, when
     * it has none, the type's (state, ComponentParams) constructor. Null when there is no state
     * or the result is not of the type.
     */
    static Persistable restore(Class<?> type, TabDescriptorBase state, ComponentParams params) {
        if (state == null) {
            return null;
        }
        // Pushed before building, so that the component's constructor can reach this state through
        // current() and restore its parts. The finally block pops it even on failure.
        PersistableRegistry.push(state);
        try {
            Persistable component;
            try {
                component = state.createPersistable(params);
            } catch (UnsupportedOperationException e) {
                // The default factory chain throws this, so a state without a factory falls back
                // to a constructor. Other exceptions are caught below and give null.
                component = construct(type, state, params);
            }
            // A factory that returns null, or a component of the wrong class, gives null and
            // registers nothing.
            if (component == null || !type.isInstance(component)) {
                Logger.warn("Saved state {} did not give a {}", state.getType(), type.getSimpleName());
                return null;
            }
            PersistableRegistry.register(component);
            if (component instanceof Widget widget && !widget.isDisposed()) {
                // a closed tab (disposed widget) keeps no state: it leaves the session's components
                widget.addDisposeListener(e -> ((Persistable) e.widget).cleanup());
            }
            return component;
        } catch (RuntimeException e) {
            Logger.error(e, "Could not restore {} from saved state", type.getSimpleName());
            return null;
        } finally {
            // When this is the outermost restore on the thread, popping runs the queued
            // afterRestore actions before the component is handed back to the caller.
            PersistableRegistry.pop();
        }
    }

    /**
     * Rebuilds a component from a state map (as written by {@link TabDescriptorBase#toMap()}).
     */
    static Persistable restore(Class<?> type, Map<?, ?> state, ComponentParams params) {
        return restore(type, TabDescriptorBase.fromMap(state), params);
    }

    /**
     * Rebuilds a component from the sub-state that the state now being restored keeps for it under
     * the type's key; null when there is none (the caller then builds a fresh one).
     */
    static Persistable restore(Class<?> type, ComponentParams params) {
        TabDescriptorBase parent = current();
        if (parent == null) {
            return null;
        }
        // The key comes from the class's static getSubordinateStateKey or its simple name,
        // matching what storeQueryBuilder wrote.
        Object sub = parent.get(PersistableRegistry.stateKey(type));
        if (sub instanceof TabDescriptorBase) {
            return restore(type, (TabDescriptorBase) sub, params);
        }
        // A sub-state read back from storage is a plain map, because the map constructor of
        // TabDescriptorBase keeps nested values as they are.
        if (sub instanceof Map) {
            return restore(type, (Map<?, ?>) sub, params);
        }
        return null;
    }

    private static Persistable construct(Class<?> type, TabDescriptorBase state, ComponentParams params) {
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            // Takes the first two-argument constructor whose first parameter accepts the class of
            // this state and whose second is exactly ComponentParams. setAccessible lets a private
            // constructor serve.
            if (parameters.length == 2 && parameters[0].isInstance(state) && parameters[1] == ComponentParams.class
                    && !Modifier.isAbstract(type.getModifiers())) {
                try {
                    constructor.setAccessible(true);
                    return (Persistable) constructor.newInstance(state, params);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not construct " + type.getName(), e);
                }
            }
        }
        // Reached when no constructor fits or the type is abstract.
        throw new IllegalStateException(type.getName() + " has no constructor for state " + state.getClass().getName());
    }
}
