/*
 * Carries the two facts about an index that a tree node needs, both fixed at construction;
 * IndexNode copies them and keeps no reference to the spec.
 */
package t3.utils.tree;

/**
 * What the tree shows of an index: its name and whether it is hidden from the query planner.
 */
public final class IndexSpec {

    private final String name;
    private final boolean hidden;

    public IndexSpec(String name, boolean hidden) {
        this.name = name;
        this.hidden = hidden;
    }

    public String getName() {
        return name;
    }

    public boolean isHidden() {
        return hidden;
    }
}
