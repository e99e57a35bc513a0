/*
 * Decides when a conversation gets a generated title, and moves that work off the UI thread. A
 * conversation must first be registered. The first question published for it while it is the
 * current one is titled on the event source's background thread, and the result is posted back to
 * the UI thread for onTitle. Three concurrent sets track which conversations are registered, which
 * have used their single titling chance, and which were renamed while a title was pending.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import t3.utils.swt.SwtUtils;

/**
 * Connects conversations to the event source: the first question published for a registered conversation gives it
 * a title, delivered on the UI thread unless the title was set by hand in the meantime.
 */
final class EventBridge {
    private final EventSource source;
    private final BiConsumer<ConversationId, ConversationTitle> onTitle;
    private final Predicate<ConversationId> isCurrent;
    private final Set<ConversationId> registered = ConcurrentHashMap.newKeySet();
    private final Set<ConversationId> titled = ConcurrentHashMap.newKeySet();
    private final Set<ConversationId> cancelled = ConcurrentHashMap.newKeySet();

    EventBridge(EventSource source, BiConsumer<ConversationId, ConversationTitle> onTitle, Predicate<ConversationId> isCurrent) {
        this.source = source;
        this.onTitle = onTitle;
        this.isCurrent = isCurrent;
    }

    void register(ConversationId id) {
        if (id != null) {
            registered.add(id);
        }
    }

    void registerAll(List<ConversationId> ids) {
        if (ids != null) {
            ids.forEach(this::register);
        }
    }

    void unregister(ConversationId id) {
        if (id != null) {
            registered.remove(id);
        }
    }

    /** The helper moved from one conversation to another. */
    void transfer(ConversationId from, ConversationId to) {
        // If from and to are the same id, unregister followed by register leaves it registered.
        unregister(from);
        register(to);
    }

    /** A question was asked in the conversation: the first one titles it. */
    void publish(ConversationId id, String question) {
        // titled.add comes last, so an unregistered or non-current conversation does not use up
        // its one titling; once it is added, every later question for the id returns here.
        if (id == null || !registered.contains(id) || !isCurrent.test(id) || !titled.add(id)) {
            return;
        }
        source.submit(() -> {
            String title = source.titleFor(question);
            SwtUtils.asyncExec(() -> {
                // Removing the flag consumes it, so a rename suppresses only the title that was
                // pending at that moment.
                if (!cancelled.remove(id)) {
                    onTitle.accept(id, ConversationTitle.of(title));
                }
            });
        });
    }

    /** The user renamed the conversation: no generated title replaces that name. */
    void cancelTitleUpdates(ConversationId id) {
        if (id != null) {
            cancelled.add(id);
            // Marking it titled stops later questions from generating a title at all.
            titled.add(id);
        }
    }

    void close() {
        source.close();
    }
}
