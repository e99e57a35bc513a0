/*
 * Lets the preview treat any mapping node alike: where its values land and, through the parent,
 * where the node sits in the tree.
 */
package t3.utils.sqlexport.mongomappings;

import t3.utils.sqlexport.model.SqlTable;

/**
 * A node of a mapping as the preview shows it: the table its values go to, whether it only adds
 * columns to its parent's table, and its parent.
 */
public interface MappingSource {

    SqlTable getTable();

    /** True for an embedded document whose fields become columns of the parent's table. */
    boolean isNested();

    ParentMapping getParent();
}
