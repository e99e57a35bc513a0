/*
 * Static state shared by all Persistable calls: a weak set of registered components, plus, per
 * thread, a stack of states being restored and a queue of actions waiting for that stack to empty.
 * push and pop bracket each restore, and the pop that empties the stack runs the queue.
 */
package t3.utils.tabs;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Book-keeping for {@link Persistable}: the live components whose state is saved with the session,
 * and the states being restored on the current thread.
 */
public final class PersistableRegistry {

    /**
     * Weak keys let a component that is collected without cleanup drop out by itself. The
     * synchronized wrapper allows registration from any thread.
     */
    private static final Map<Persistable, Boolean> REGISTERED = Collections.synchronizedMap(new WeakHashMap<>());
    private static final ThreadLocal<Deque<TabDescriptorBase>> RESTORING = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<List<Runnable>> AFTER_RESTORE = ThreadLocal.withInitial(ArrayList::new);

    private PersistableRegistry() {
    }

    static void register(Persistable component) {
        REGISTERED.put(component, Boolean.TRUE);
    }

    static void unregister(Persistable component) {
        REGISTERED.remove(component);
    }

    /**
     * The registered components that are still alive, for saving their states.
     */
    public static List<Persistable> getRegistered() {
        // Iterating the key set of a synchronized map needs the map's own lock, which is held here
        // while copying.
        synchronized (REGISTERED) {
            return new ArrayList<>(REGISTERED.keySet());
        }
    }

    static void push(TabDescriptorBase state) {
        RESTORING.get().push(state);
    }

    static void pop() {
        RESTORING.get().pop();
        if (RESTORING.get().isEmpty()) {
            // The queue is copied and cleared before the actions run, so actions that queue more
            // or start a nested restore do not disturb the loop.
            List<Runnable> actions = new ArrayList<>(AFTER_RESTORE.get());
            AFTER_RESTORE.get().clear();
            actions.forEach(Runnable::run);
        }
    }

    /**
     * Runs the action once the restore in progress on this thread has finished, or at once when none is.
     */
    static void afterRestore(Runnable action) {
        if (RESTORING.get().isEmpty()) {
            action.run();
        } else {
            AFTER_RESTORE.get().add(action);
        }
    }

    static TabDescriptorBase current() {
        return RESTORING.get().peek();
    }

    /**
     * The class's static getSubordinateStateKey(), or its simple name when it has none.
     */
    static String stateKey(Class<?> type) {
        try {
            // getMethod sees only public methods, inherited ones included. A non-static, missing
            // or throwing method falls back to the simple name, e.g. Foo for a.b.Foo.
            Method method = type.getMethod("getSubordinateStateKey");
            if (Modifier.isStatic(method.getModifiers())) {
                return (String) method.invoke(null);
            }
        } catch (ReflectiveOperationException e) {
            // no key of its own
        }
        return type.getSimpleName();
    }
}
