/*
 * Builds the feedback text shown when a result's kind does not fit the current tab, naming the
 * tab, the format it accepts and the result's kind.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import t3.mcp.tabs.TabContext;
import t3.mcp.tabs.TabKind;

/**
 * Builds user-facing result/apply feedback text.
 */
final class ResultMessages {
    private ResultMessages() {
    }

    /**
     * Example: an Aggregation tab with a FIND_QUERY result gives "This result can't be applied to
     * the current Aggregation tab." followed by "Aggregation tab accepts Aggregation query only,
     * but this is a Find query." and then the offer to open it in a new tab. A null tab context
     * reads "tab" and "supported query/script formats".
     */
    static String buildMismatchMessage(TabContext tabContext, ResultKind resultKind) {
        String tabLabel = describeTabKind(tabContext == null ? null : tabContext.getKind());
        String accepts = describeSupportedFormats(tabContext == null ? null : tabContext.getKind());
        String resultLabel = describeResultKind(resultKind);
        return "This result can't be applied to the current " + tabLabel + ".\n"
                + tabLabel + " accepts " + accepts + " only, but this is " + articleFor(resultLabel) + " " + resultLabel + ".\n"
                + "Open this result in a new tab instead?";
    }

    private static String describeSupportedFormats(TabKind kind) {
        if (kind == null) {
            return "supported query/script formats";
        }
        return switch (kind) {
            // Collection and View tabs both accept only Find queries.
            case COLLECTION_VIEWER, VIEW -> "Find query";
            case AGGREGATION -> "Aggregation query";
            case INTELLISHELL -> "Script";
            default -> "supported query/script formats";
        };
    }

    private static String describeTabKind(TabKind kind) {
        if (kind == null) {
            return "tab";
        }
        return switch (kind) {
            case COLLECTION_VIEWER -> "Collection tab";
            case VIEW -> "View tab";
            case AGGREGATION -> "Aggregation tab";
            case INTELLISHELL -> "IntelliShell tab";
            default -> "tab";
        };
    }

    private static String describeResultKind(ResultKind resultKind) {
        if (resultKind == null) {
            // A null result kind is described as a Script.
            return "Script";
        }
        return switch (resultKind) {
            case FIND_QUERY -> "Find query";
            case AGGREGATION -> "Aggregation query";
            case SCRIPT -> "Script";
        };
    }

    /**
     * Chooses "an" only when the first letter, lowercased, is a vowel; this is why "Aggregation
     * query" gets "an". Null or blank text gets "a".
     */
    private static String articleFor(String text) {
        if (text == null || text.isBlank()) {
            return "a";
        }
        char first = Character.toLowerCase(text.charAt(0));
        return switch (first) {
            case 'a', 'e', 'i', 'o', 'u' -> "an";
            default -> "a";
        };
    }
}
