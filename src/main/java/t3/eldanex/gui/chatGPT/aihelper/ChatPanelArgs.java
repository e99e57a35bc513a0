package t3.eldanex.gui.chatGPT.aihelper;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Shell;

/**
 * What the global AI helper's request runner works with: the input and the conversation view, the current
 * conversation's id, the context text, and what to refresh and tell while a question is answered.
 */
record ChatPanelArgs(ChatInputPanel inputPanel, AiHelperPanel2 messagePanel, Supplier<String> currentId,
        Runnable scheduleRefresh, Runnable refreshController, Supplier<String> contextText, Supplier<Shell> shell,
        BooleanSupplier isDisposed, BooleanSupplier isVisible, Consumer<Boolean> setLoading,
        Supplier<List<?>> promptItems, Consumer<String> publishQuery) {
}
