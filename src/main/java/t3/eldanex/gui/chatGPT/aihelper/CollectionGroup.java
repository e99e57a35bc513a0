/*
 * Pairs the current conversation's id, held in name, with the listed entries; getEntries just
 * returns that list.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.List;

/**
 * The conversations of the global AI helper: the id of the current one and all of them, most recently used first.
 */
record CollectionGroup(String name, List<TimedEntry> entries) {

    List<TimedEntry> getEntries() {
        return entries;
    }
}
