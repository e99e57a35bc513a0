/*
 * Holds the inner nodes of a mapping tree. Each node keeps its children in order and its links to
 * parent and owner, and, once TableMapping rebuilds, the SqlTable and the index and value columns
 * made for it. Flattened nodes have no table of their own and answer with the nearest ancestor's
 * table. Kind decides at construction whether a foreign key exists, and children added through
 * addChild or insertChild are linked to this node and its owner.
 */
package t3.utils.sqlexport.mongomappings;

import java.util.ArrayList;
import java.util.List;

import t3.utils.sqlexport.model.SqlColumn;
import t3.utils.sqlexport.model.SqlTable;
import t3.veltavio.tosql.SqlType;

/**
 * A mapping node with children: the collection (root table), an embedded document (its fields as
 * columns of the parent's table, or a table of its own) or an array (a table with one row per
 * element, linked to the parent row by a foreign key).
 */
public class ParentMapping extends SqlSource {

    /** What the node becomes. */
    public enum Kind {
        ROOT("table"),
        FLATTENED("columns in parent table"),
        DOCUMENT_TABLE("table with foreign key"),
        ARRAY_TABLE("table of array elements");

        /**
         * Returned by describe, so this text is what the mapping tree shows for the node.
         */
        private final String description;

        Kind(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    private final Kind kind;
    private final List<SqlSource> children = new ArrayList<>();
    /**
     * Made once in the constructor as "fk_" plus the node's name at that time, e.g.
     * "fk_users_tags"; renaming the node later leaves the key name as it was.
     */
    private final ForeignKeyConstraint foreignKey;
    /** The type of the value column of an array of plain values; null for an array of documents. */
    private SqlType valueType;
    /**
     * Transient like the two columns below: they are not saved or copied, and TableMapping.rebuild
     * clears and sets them again.
     */
    private transient SqlTable table;
    private transient SqlColumn valueColumn;
    private transient SqlColumn indexColumn;

    public ParentMapping(String fieldName, String name, Kind kind) {
        super(fieldName, name);
        this.kind = kind;
        this.foreignKey = kind == Kind.DOCUMENT_TABLE || kind == Kind.ARRAY_TABLE ? new ForeignKeyConstraint("fk_" + name) : null;
    }

    public Kind getKind() {
        return kind;
    }

    /** True when the node's rows go to a table of its own. */
    public boolean isTable() {
        return kind != Kind.FLATTENED;
    }

    @Override
    public boolean isNested() {
        return kind == Kind.FLATTENED;
    }

    /** The table the node's columns go to: its own, or the parent's for an embedded document shown as columns. */
    @Override
    public SqlTable getTable() {
        if (kind == Kind.FLATTENED) {
            // A flattened node inside another flattened node resolves through the chain to the
            // first table node; a detached one has no table.
            return parent == null ? null : parent.getTable();
        }
        return table;
    }

    void setTable(SqlTable table) {
        this.table = table;
    }

    public List<SqlSource> getChildren() {
        return children;
    }

    public void addChild(SqlSource child) {
        insertChild(children.size(), child);
    }

    public void insertChild(int index, SqlSource child) {
        child.parent = this;
        // Only the child itself gets this node's owner; setOwnerRecursively reaches the nodes
        // below it.
        child.owner = owner;
        // The index is clamped into range: with two children, -3 inserts first and 99 inserts
        // last.
        children.add(Math.max(0, Math.min(index, children.size())), child);
    }

    public boolean removeChild(SqlSource child) {
        return children.remove(child);
    }

    /** The child for the field of that name; null when there is none. */
    public SqlSource findChild(String fieldName) {
        for (SqlSource child : children) {
            // Field names are compared exactly and the first match wins, so a later child with the
            // same field name is never found here.
            if (child.getFieldName().equals(fieldName)) {
                return child;
            }
        }
        return null;
    }

    /** The foreign key to the parent table; null for the root and embedded documents shown as columns. */
    public ForeignKeyConstraint getForeignKey() {
        return foreignKey;
    }

    public SqlType getValueType() {
        return valueType;
    }

    public void setValueType(SqlType valueType) {
        this.valueType = valueType;
    }

    /** The column of the element values of an array of plain values; null otherwise. */
    public SqlColumn getValueColumn() {
        return valueColumn;
    }

    void setValueColumn(SqlColumn valueColumn) {
        this.valueColumn = valueColumn;
    }

    /** The column of the element positions of an array table; null otherwise. */
    public SqlColumn getIndexColumn() {
        return indexColumn;
    }

    void setIndexColumn(SqlColumn indexColumn) {
        this.indexColumn = indexColumn;
    }

    /**
     * Also restores every child's parent link, so a tree assembled by other means is fully linked
     * again.
     */
    void setOwnerRecursively(TableMapping owner) {
        this.owner = owner;
        for (SqlSource child : children) {
            child.owner = owner;
            child.parent = this;
            if (child instanceof ParentMapping nested) {
                nested.setOwnerRecursively(owner);
            }
        }
    }

    @Override
    public String describe() {
        return kind.getDescription();
    }
}
