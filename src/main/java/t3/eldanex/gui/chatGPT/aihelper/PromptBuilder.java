/*
 * Assembles the context section that is appended to a question, from the active tab, the attached
 * targets and their names.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.List;
import java.util.Objects;

/**
 * The context part of the global AI helper's prompt: the active tab and the attached targets.
 */
final class PromptBuilder {
    private PromptBuilder() {
    }

    /**
     * The context text; when locked, the context stays on the given tab whichever tab is active, which is said too.
     * The values are the attached targets' names, listed when no target carries its own details.
     */
    static String build(boolean locked, FilterTarget activeTab, List<FilterTarget> targets, List<String> values) {
        // A null list counts as empty, and null entries are dropped before conversion.
        List<ContextItem> items = targets == null ? List.of()
                : targets.stream().filter(Objects::nonNull).map(FilterTarget::toContextItem).toList();
        String text = ContextPromptBuilder.buildPrompt(activeTab == null ? null : activeTab.toContextItem(), items);
        // The names are used only when ContextPromptBuilder produced nothing. With names
        // ["sales.orders", "Query 1"], the text becomes a blank line followed by "Attached
        // context: sales.orders, Query 1".
        if (text.isEmpty() && values != null && !values.isEmpty()) {
            text = "\n\nAttached context: " + String.join(", ", values);
        }
        // The lock note requires an active tab, since the note refers to that tab.
        if (locked && activeTab != null) {
            text += "\n(The context is locked to this tab.)";
        }
        return text;
    }
}
