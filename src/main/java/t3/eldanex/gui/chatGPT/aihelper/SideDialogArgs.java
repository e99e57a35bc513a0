package t3.eldanex.gui.chatGPT.aihelper;

import java.util.UUID;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Shell;

/**
 * What the context picker of the global AI helper works with.
 */
record SideDialogArgs(ChatInputPanel inputPanel, Shell shell, PromptDataSource dataSource,
        ChatPanelController chatPanelController, Runnable applyFilter, Consumer<UUID> selectConversation,
        Runnable refreshDataSource) {
}
