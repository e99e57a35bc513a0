/*
 * A view node adds nothing to CollectionTarget, so the tree labels, icons and opens it as a
 * collection.
 */
package t3.utils.tree;

/**
 * A view in the connection tree (a read-only collection defined by a pipeline on another
 * collection); the tree opens it like a collection.
 */
public class ViewNode extends CollectionTarget {

    ViewNode(String name, GroupNode group, String type) {
        super(name, group, type);
    }
}
