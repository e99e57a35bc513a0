/*
 * Filters shortcut actions with a case-insensitive substring search over each action's description
 * and the display names of its category path; the input order is kept.
 */
package t3.utils.keybinding;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ActionSearch {
    /**
     * Returns all actions matching the provided search text.
     */
    public static List<ShortcutAction> filterActions(List<ShortcutAction> actions, String searchText) {
        return actions.stream()
                      .filter(action -> matchesSearch(action, searchText))
                      .collect(Collectors.toList());
    }

    private static boolean matchesSearch(ShortcutAction action, String searchText) {
        List<String> attributes = new ArrayList<>();
        attributes.add(action.getDescription());
        // Adds every ancestor category, so searching "file" also finds actions filed under the
        // Load and Save submenus.
        attributes.addAll(action.getCategory().getPath()
                                .stream()
                                .map(ActionCategory::getDisplayString)
                                .collect(Collectors.toList()));
        // One matching attribute is enough.
        return attributes.stream().anyMatch(text -> StringUtils.containsIgnoreCase(text, searchText));
    }
}
