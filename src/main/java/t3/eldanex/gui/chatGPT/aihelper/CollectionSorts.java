/*
 * Orders collection entries by recency and checks a group for a collection name.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.Comparator;
import java.util.List;

/**
 * Sorting and lookup helpers for collection groups.
 */
final class CollectionSorts {
    private CollectionSorts() {}

    /**
     * Sorts newest-used first and breaks ties by newest created. For example, (lastUsed 5, created
     * 1), (5, 3) and (9, 0) become (9, 0), (5, 3), (5, 1). Null or empty input yields an empty
     * immutable list.
     */
    static List<CollectionEntry> sortByRecency(List<CollectionEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            return List.of();
        }
        return entries.stream()
                .sorted(Comparator.comparingLong(CollectionEntry::getLastUsed).reversed()
                        .thenComparing(Comparator.comparingLong(CollectionEntry::getCreatedTime).reversed()))
                .toList();
    }

    /**
     * The match is exact and case-sensitive. A null group, or a null or blank name, returns false
     * without looking at any entries.
     */
    static boolean containsCollection(CollectionGroup group, String name) {
        if (group == null || name == null || name.isBlank()) {
            return false;
        }
        return group.getEntries().stream().anyMatch(entry -> name.equals(entry.getName()));
    }
}
