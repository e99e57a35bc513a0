/*
 * Lets named entries with creation and last-use times be ordered by recency.
 */
package t3.eldanex.gui.chatGPT.aihelper;

/**
 * An entry that is named and has creation and last-use times, for recency ordering.
 */
interface CollectionEntry {
    String getName();

    long getLastUsed();

    long getCreatedTime();
}
