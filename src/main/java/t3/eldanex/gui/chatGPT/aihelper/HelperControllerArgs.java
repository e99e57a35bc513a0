package t3.eldanex.gui.chatGPT.aihelper;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Composite;

/**
 * What the global AI helper's conversation bar works with: the helper and where the bar goes, the header whose
 * title it sets, and what New, Close, Delete, renaming and picking a conversation do.
 */
record HelperControllerArgs(Composite container, Composite parent, Cursor toolBarCursor, TitleSource conversationStore,
        Runnable onNewConversation, Runnable onClose, Consumer<Boolean> onVisibilityChange,
        Supplier<org.eclipse.swt.graphics.Color> backgroundSupplier, Consumer<Boolean> onDockStateChange,
        Supplier<CollectionGroup> historyStore, Consumer<String> conversationListener, Consumer<String> renameHandler,
        Runnable onDeleteConversation) {
}
