/*
 * Record behind a listed conversation; getName returns the id, and the two times come back
 * unchanged through the CollectionEntry getters.
 */
package t3.eldanex.gui.chatGPT.aihelper;

/**
 * One conversation of the global AI helper as listed: its id, title, and when it was created and last used.
 */
record TimedEntry(String id, String title, long createdTime, long lastUsed) implements CollectionEntry {

    /** The conversation's id, by which it is found in a group. */
    @Override
    public String getName() {
        return id;
    }

    @Override
    public long getLastUsed() {
        return lastUsed;
    }

    @Override
    public long getCreatedTime() {
        return createdTime;
    }
}
