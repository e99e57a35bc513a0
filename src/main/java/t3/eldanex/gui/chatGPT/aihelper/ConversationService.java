/*
 * Reads the conversation group from the supplier on every call and builds the combo items from it,
 * with titles passed through TitleFormatter. Picking a conversation only forwards its id to the
 * listener given at construction.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Lists the conversations for the combo and switches to a picked one.
 */
final class ConversationService {
    private final Supplier<CollectionGroup> historyStore;
    private final Consumer<String> conversationListener;

    ConversationService(Supplier<CollectionGroup> historyStore, Consumer<String> conversationListener) {
        this.historyStore = historyStore;
        this.conversationListener = conversationListener;
    }

    /** Switches to the conversation with the id. */
    void select(String id) {
        conversationListener.accept(id);
    }

    /** The current conversations, or null when none are known yet. */
    CollectionGroup current() {
        return historyStore.get();
    }

    /** The conversations in display order, the current one selected. */
    ConversationList list() {
        CollectionGroup group = current();
        if (group == null || group.entries() == null) {
            return new ConversationList(List.of(), -1);
        }
        List<ConversationItem> items = new ArrayList<>();
        int selected = -1;
        for (TimedEntry entry : group.entries()) {
            // The current conversation is the entry whose id equals the group's name: entries a,
            // b, c with name b give index 1, and no match leaves -1.
            if (entry.id().equals(group.name())) {
                selected = items.size();
            }
            items.add(new ConversationItem(entry.id(), TitleFormatter.format(entry.title())));
        }
        return new ConversationList(List.copyOf(items), selected);
    }
}
