package t3.utils.keybinding;

/**
 * When called from ShortcutTable, keyCode has already been through ShortcutUtils.normalizeKeyCode.
 */
@FunctionalInterface
public interface KeyMatcher {
    /**
     * Checks whether the provided event specification satisfies this matcher.
     */
    boolean matches(int keyCode, int stateMask);
}
