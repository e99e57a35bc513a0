package t3.eldanex.gui.chatGPT.aihelper;

import java.util.function.Supplier;

/**
 * What the global AI helper's actions (context toggle, keys, submit) work with.
 */
record ActionHandlerArgs(PromptDataSource dataSource, ConversationHistory conversationHistory,
        ChatPanelController chatPanelController, Supplier<SideDialog> sideDialog, Runnable showReviewPrompt,
        Runnable scheduleRefresh, Runnable persistAndReset) {
}
