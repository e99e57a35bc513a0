package t3.eldanex.gui.chatGPT.aihelper;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * What saving and restoring the global AI helper's state works with.
 */
record StateHolderArgs(ChatInputPanel inputPanel, AiHelperPanel2 messagePanel, PromptDataSource dataSource,
        ConversationHistory conversationHistory, ChatPanelController chatPanelController, ChatPanel chatPanel,
        Supplier<String> currentId, Supplier<CollectionGroup> currentSession, Supplier<List<ChatSession>> sessions,
        BiConsumer<List<ChatSession>, String> onSelectionChanged, Consumer<String> setCurrentId, Runnable refreshLayout,
        Consumer<Runnable> runWithoutSave, Runnable syncPromptSession, Runnable showReviewPrompt) {
}
