/*
 * An immutable snapshot of what the picker shows, built once and read through getters. The
 * attached count is taken from the chips list's size at construction.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.List;

/**
 * What the context picker shows: the tree of targets matching the filter, how many targets there are and how many
 * are attached, the attached ones as chips, and whether every group is expanded.
 */
final class ContextState {
    private final List<ContextNode> items;
    private final int totalCount;
    private final int attachedCount;
    private final List<FilterTarget> chips;
    private final String filterText;
    private final boolean expandAll;

    ContextState(List<ContextNode> items, int totalCount, List<FilterTarget> chips, String filterText, boolean expandAll) {
        this.items = items;
        this.totalCount = totalCount;
        // Counted once here, so if the chips list changes afterwards, getAttachedCount keeps the
        // old size. A null chips list fails at this line.
        this.attachedCount = chips.size();
        this.chips = chips;
        this.filterText = filterText;
        this.expandAll = expandAll;
    }

    List<ContextNode> getItems() {
        return items;
    }

    int getTotalCount() {
        return totalCount;
    }

    int getAttachedCount() {
        return attachedCount;
    }

    List<FilterTarget> getChips() {
        return chips;
    }

    String getFilterText() {
        return filterText;
    }

    boolean isExpandAll() {
        return expandAll;
    }
}
