/*
 * Finds a conversation's title by id in a group. A null group, null entries, a null id or no match
 * give empty, and the first matching entry wins.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.Optional;

/**
 * Looks up conversation titles in the listed conversations.
 */
final class DocumentsViewHost {
    private DocumentsViewHost() {
    }

    /** The title of the conversation with the id, when it is listed. */
    static Optional<String> findTitle(CollectionGroup group, String id) {
        if (group == null || group.entries() == null || id == null) {
            return Optional.empty();
        }
        return group.entries().stream().filter(e -> id.equals(e.id())).map(TimedEntry::title).findFirst();
    }
}
