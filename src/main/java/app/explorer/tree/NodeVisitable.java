/*
 * Double dispatch: each node calls the visitor method for its own type.
 */
package app.explorer.tree;

/**
 * A tree node that lets a {@link NodeVisitor} act on its concrete type.
 */
public interface NodeVisitable {

    void accept(NodeVisitor visitor);
}
