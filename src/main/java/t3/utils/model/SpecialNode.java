/*
 * A CollectionTarget with a test on its name.
 */
package t3.utils.model;

import t3.utils.tree.CollectionTarget;
import t3.utils.tree.GroupNode;

/**
 * A collection the tree shows apart from the others because MongoDB or the program gives it a
 * meaning of its own: the "system.*" collections (users, stored functions, profiler output...).
 */
public class SpecialNode extends CollectionTarget {

    public SpecialNode(String name, GroupNode group) {
        super(name, group);
    }

    /** True for MongoDB's own collections ("system.*"). */
    public boolean isSystem() {
        // A null-safe prefix test: system.users and system.profile match, while systems and users
        // do not.
        return getName() != null && getName().startsWith("system.");
    }
}
