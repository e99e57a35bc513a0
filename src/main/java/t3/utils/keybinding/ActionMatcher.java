/*
 * Adapts a ShortcutAction into a KeyMatcher: a key matches when any of the action's key
 * combinations matches it, and those combinations are fetched again on every check.
 */
package t3.utils.keybinding;

class ActionMatcher implements KeyMatcher {
    private final ShortcutAction action;

    ActionMatcher(ShortcutAction action) {
        this.action = action;
    }

    @Override
    public boolean matches(int keyCode, int stateMask) {
        return action.getKeyCombinations().stream().anyMatch(combi -> combi.matches(keyCode, stateMask));
    }

    @Override
    public String toString() {
        return action.name() + " (" + action.formatKeyCombinations() + ")";
    }
}
