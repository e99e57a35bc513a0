/*
 * Holds what every mapping node shares: the field name, the editable target name and inclusion
 * flag, and the parent and owner links that ParentMapping and TableMapping set. Inclusion and the
 * dotted path are worked out by walking up the parent links.
 */
package t3.utils.sqlexport.mongomappings;

/**
 * A node of a mapping tree: a document field (or the collection itself for the root) and the
 * column or table it goes to, which can be renamed and excluded.
 */
public abstract class SqlSource implements MappingSource {

    protected final String fieldName;
    protected String name;
    protected boolean included = true;
    protected ParentMapping parent;
    protected TableMapping owner;

    protected SqlSource(String fieldName, String name) {
        this.fieldName = fieldName;
        this.name = name;
    }

    /** The name of the field in its parent document; empty for the root. */
    public String getFieldName() {
        return fieldName;
    }

    /** The column or table name. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isIncluded() {
        return included;
    }

    public void setIncluded(boolean included) {
        this.included = included;
    }

    /** Included itself and all its parents are included. */
    public boolean isEffectivelyIncluded() {
        // Excluding a node therefore hides its whole subtree, whatever the children's own flags
        // say.
        return included && (parent == null || parent.isEffectivelyIncluded());
    }

    @Override
    public ParentMapping getParent() {
        return parent;
    }

    public TableMapping getOwner() {
        return owner;
    }

    /** The dotted path of the field in the document, e.g. "address.city"; empty for the root. */
    public String getPath() {
        // Children of the root (no parent of its own, empty field name) start the path, so the
        // root's name never appears in it.
        if (parent == null || parent.getParent() == null && parent.getFieldName().isEmpty()) {
            return fieldName;
        }
        String parentPath = parent.getPath();
        // Trace: root, then "address", then "city" gives "address" for the middle node and
        // "address.city" for the last.
        return parentPath.isEmpty() ? fieldName : parentPath + "." + fieldName;
    }

    public TypeMapper getTypeMapper() {
        // Needs the owner to be set, which setOwnerRecursively provides.
        return owner.getTypeMapper();
    }

    /** What the node becomes, for the mapping tree: a column type or the kind of table. */
    public abstract String describe();

    @Override
    public String toString() {
        return name;
    }
}
