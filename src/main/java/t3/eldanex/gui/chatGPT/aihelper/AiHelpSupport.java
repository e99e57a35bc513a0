package t3.eldanex.gui.chatGPT.aihelper;

import t3.mcp.tabs.TabKind;

/**
 * Central compatibility gate for AI Help availability.
 *
 * <p>AI Help is available only in Collection Viewer, Aggregation
 * and IntelliShell tabs.</p>
 */
final class AiHelpSupport {
    private AiHelpSupport() {}

    static boolean supportsAiHelp(TabKind tabKind) {
        // tabKind must be non-null, because a switch on null throws NullPointerException. VIEW
        // tabs are not included.
        return switch (tabKind) {
            case COLLECTION_VIEWER, AGGREGATION, INTELLISHELL -> true;
            default -> false;
        };
    }
}
