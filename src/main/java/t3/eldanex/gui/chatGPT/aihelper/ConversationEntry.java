/*
 * A mutable in-memory conversation: the id is fixed, the title can be changed, and touch replaces
 * the last-use time with the given value without checking that it is later.
 */
package t3.eldanex.gui.chatGPT.aihelper;

/**
 * A conversation kept in memory: its id, title and when it was last used.
 */
final class ConversationEntry {
    private final String id;
    private String title;
    private long lastUsed;

    ConversationEntry(String id, String title, long lastUsed) {
        this.id = id;
        this.title = title;
        this.lastUsed = lastUsed;
    }

    String getId() {
        return id;
    }

    String title() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    long lastUsed() {
        return lastUsed;
    }

    void touch(long time) {
        this.lastUsed = time;
    }
}
