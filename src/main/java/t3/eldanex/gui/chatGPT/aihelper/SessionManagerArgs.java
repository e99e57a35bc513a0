package t3.eldanex.gui.chatGPT.aihelper;

import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import t3.eldanex.gui.chatGPT.model.ChatEntry;

/**
 * Where the session manager reads the live state of the current conversation from.
 */
record SessionManagerArgs(ChatMemoryStore chatMemory, TabRegistry index, Supplier<List<ChatEntry>> messages,
        Supplier<List<FilterTarget>> selection, Supplier<FilterTarget> activeTab, Supplier<Map<String, Object>> history,
        Supplier<Boolean> lockContext, Supplier<String> draft, LongSupplier clock) {
}
