/*
 * Reads and writes shortcut bindings in the settings store, keyed by the action's enum name and
 * stored as arrays of combined key codes. Every getter goes through getAccelerators, so a missing
 * entry and zero codes both count as unbound. Accelerator.fromCombined turns the codes into
 * combinations.
 */
package t3.utils.keybinding;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import t3.utils.settings.SettingsStore;

/**
 * The key combinations bound to each {@link ShortcutAction}, read from the "shortcutManager"
 * section of the application settings (action name to a list of combined SWT key codes).
 */
public class KeyBindings {

    private final SettingsStore store;

    public KeyBindings(SettingsStore store) {
        this.store = store;
    }

    public List<Integer> getAccelerators(ShortcutAction action) {
        // An action with no stored entry reads as an empty array, and so as an empty list.
        int[] codes = store.getIntArray(action.name(), new int[0]);
        List<Integer> result = new ArrayList<>(codes.length);
        for (int code : codes) {
            // Zero is the no-accelerator code, so it is dropped: a stored [0, 65, 0] gives [65].
            if (code != 0) {
                result.add(code);
            }
        }
        return result;
    }

    public List<Accelerator> getKeyCombinations(ShortcutAction action) {
        return getAccelerators(action).stream().map(Accelerator::fromCombined).collect(Collectors.toList());
    }

    /**
     * Returns the first bound combination, or an empty one (no key, no modifiers) when the action
     * is unbound; an empty combination formats as "".
     */
    public Accelerator getFirstKeyCombination(ShortcutAction action) {
        return Accelerator.fromCombined(getFirstAccelerator(action));
    }

    /**
     * Returns the first bound combined key code, or 0 (no accelerator) when the action is unbound.
     */
    public int getFirstAccelerator(ShortcutAction action) {
        List<Integer> accelerators = getAccelerators(action);
        return accelerators.isEmpty() ? 0 : accelerators.get(0);
    }

    /**
     * Binds the action to the given combined key codes (none to leave it unbound).
     */
    public void setAccelerators(ShortcutAction action, List<Integer> accelerators) {
        // An empty list stores an empty array, which stays as an entry, unlike reset, which
        // removes it.
        store.putIntArray(action.name(), accelerators.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * Removes the user's bindings of the action, so that it has its default bindings again.
     */
    public void reset(ShortcutAction action) {
        store.remove(action.name());
    }

}
