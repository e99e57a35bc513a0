/*
 * Base for the fixed query and task sections of a group; each subclass passes its group and a
 * constant section number.
 */
package app.explorer.tree;

/**
 * A section of a resource group (its queries, its tasks): it always expands, and it equals the same
 * section of the same group.
 */
abstract class GroupSection extends ResourceItem {

    private final GroupNode group;
    private final int section;

    GroupSection(String name, GroupNode group, int section) {
        super(name);
        this.group = group;
        this.section = section;
    }

    /** True when queries or tasks may be created in the group. */
    public boolean isModifiable() {
        return group.canEdit();
    }

    @Override
    public boolean isExpandable() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        // Equality goes by exact class and group. Each subclass fixes its section number (queries
        // 1, tasks 2), so equal sections also hash alike.
        return o instanceof GroupSection other && other.getClass() == getClass() && group.equals(other.group);
    }

    @Override
    public int hashCode() {
        return group.hashCode() * 31 + section;
    }
}
