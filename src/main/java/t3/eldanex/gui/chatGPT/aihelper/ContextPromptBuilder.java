package t3.eldanex.gui.chatGPT.aihelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds model prompt text for active tab and attached tab/collection items.
 */
final class ContextPromptBuilder {

    private ContextPromptBuilder() {
    }

    /**
     * Returns "" when there is no active tab and nothing left after filtering. Otherwise the text
     * starts with two newlines so it can be appended to other prompt text. Example: tab "orders",
     * connection "local" gives "\n\nActive tab:\n- tab: orders | connection=local".
     */
    static String buildPrompt(ContextItem activeTab, List<ContextItem> additional) {
        List<ContextItem> filtered = filterContexts(activeTab, additional);
        if (activeTab == null && isEmptyList(filtered)) {
            return "";
        }

        StringBuilder prompt = new StringBuilder();
        if (activeTab != null) {
            appendActiveTab(prompt, activeTab);
        }
        if (!isEmptyList(filtered)) {
            appendAttachedContexts(prompt, filtered);
        }
        return prompt.toString();
    }

    /**
     * Filters out null or duplicate active tab items.
     *
     * @param activeTab The active tab to exclude duplicates.
     * @param additional The list of additional contexts.
     * @return The filtered list.
     */
    private static List<ContextItem> filterContexts(ContextItem activeTab, List<ContextItem> additional) {
        // Returns the input itself when it is null or empty, which is why callers test with
        // isEmptyList.
        if (additional == null || additional.isEmpty()) {
            return additional;
        }
        List<ContextItem> filtered = new ArrayList<>(additional.size());
        for (ContextItem item : additional) {
            // Drops nulls and any item equal to the active tab (by equals), so the active tab is
            // not listed twice.
            if (item != null && (activeTab == null || !Objects.equals(item, activeTab))) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    /**
     * Checks if a list is null or empty.
     *
     * @param list The list to check.
     * @return True if empty or null, false otherwise.
     */
    private static boolean isEmptyList(List<ContextItem> list) {
        return list == null || list.isEmpty();
    }

    /**
     * Appends the active tab section to the prompt.
     *
     * @param prompt The prompt builder.
     * @param activeTab The active tab item.
     */
    private static void appendActiveTab(StringBuilder prompt, ContextItem activeTab) {
        prompt.append("\n\nActive tab:");
        appendContext(prompt, "tab", activeTab);
    }

    /**
     * Appends the attached contexts section to the prompt.
     *
     * @param prompt The prompt builder.
     * @param attached The list of attached contexts.
     */
    private static void appendAttachedContexts(StringBuilder prompt, List<ContextItem> attached) {
        // The count shown is after filtering; with 3 items, one equal to the active tab, it reads
        // "(2)".
        prompt.append("\n\nAttached context (").append(attached.size()).append("):");
        for (ContextItem item : attached) {
            // Any scope other than TAB is labelled "collection".
            String label = item.scope() == ContextScope.TAB ? "tab" : "collection";
            appendContext(prompt, label, item);
        }
    }

    /**
     * Appends a context item to the prompt with label and details.
     *
     * @param prompt The prompt builder.
     * @param label The label for the item.
     * @param item The context item.
     */
    private static void appendContext(StringBuilder prompt, String label, ContextItem item) {
        prompt.append("\n- ")
                .append(label)
                .append(": ")
                .append(StringUtils.defaultString(item.displayName()));
        if (StringUtils.isNotBlank(item.connection())) {
            prompt.append(" | connection=")
                    .append(item.connection());
        }
        if (StringUtils.isNotBlank(item.database())) {
            prompt.append(" | database=")
                    .append(item.database());
        }
        if (StringUtils.isNotBlank(item.collection())) {
            prompt.append(" | collection=")
                    .append(item.collection());
        }
    }
}
