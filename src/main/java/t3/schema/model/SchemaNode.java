/*
 * Common base of schema fields and field types. It lets code walk either kind through getPath and
 * getChildren, and it stores a user comment on any node. The comment is never null, because
 * setting null stores the empty string.
 */
package t3.schema.model;

import java.util.List;

/**
 * A node of an analysed schema: a field (with the types it was seen with) or one type of a field (with its
 * statistics and, for documents and arrays, the fields below). Each node can carry a user comment.
 */
public abstract class SchemaNode {

    private String comment = "";

    /** The user's comment on the node; empty when none. */
    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment == null ? "" : comment;
    }

    /** The nodes from the root field down to this node, alternating fields and their types. */
    public abstract List<SchemaNode> getPath();

    /** The nodes directly below this one. */
    public abstract List<? extends SchemaNode> getChildren();
}
