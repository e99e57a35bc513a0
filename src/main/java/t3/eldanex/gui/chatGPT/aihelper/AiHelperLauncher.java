/*
 * Opens the AI helper for a stored conversation by asking the application window for a data tab
 * flagged "GLOBAL_AI_HELPER" in its active tab container, selecting the conversation in it and
 * then running a completion callback.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import app.eldanex.gui.AppWindow;
import t3.eldanex.gui.query.tabs.DataTab;
import t3.mcp.tabs.ActiveTabTracker;
import t3.utils.nodes.DocumentLocation;
import t3.utils.swt.tabs.TabContainer;

/**
 * Opens a global AI helper tab for a persisted conversation.
 */
class AiHelperLauncher {

    private final AppWindow appWindow;
    private final ConversationTarget conversation;
    private final Runnable onLaunched;

    AiHelperLauncher(AppWindow appWindow, ConversationTarget conversation) {
        // The default callback refreshes the shared ActiveTabTracker once the tab is open.
        this(appWindow, conversation, () -> ActiveTabTracker.getInstance().refresh());
    }

    AiHelperLauncher(AppWindow appWindow, ConversationTarget conversation,
            Runnable onLaunched) {
        this.appWindow = appWindow;
        this.conversation = conversation;
        this.onLaunched = onLaunched;
    }

    /**
     * Opens the AI Helper tab and activates the selected conversation.
     */
    void launch() {
        TabContainer container = appWindow.getTabFolder().getActiveContainer();
        // The location is built from the conversation's connection id, database and collection
        // value, with null as its last part, and false is passed as the tab flag.
        DataTab composite = appWindow.openDataTabFlagged(
                container,
                new DocumentLocation(
                        conversation.connectionId(),
                        conversation.database(),
                        conversation.collection().value(),
                        null
                ),
                false, "GLOBAL_AI_HELPER"
        );
        // When no tab comes back, nothing is selected and onLaunched is not run.
        if (composite == null) return;
        composite.selectConversation(conversation.conversationId());
        onLaunched.run();
    }
}
