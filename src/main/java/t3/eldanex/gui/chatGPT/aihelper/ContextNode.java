/*
 * Builds picker rows of two kinds: groups have no target, only a label and children, while leaves
 * carry a target, are labelled by its toString and have no children. hasTarget tells the two
 * apart.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.List;

/**
 * A row of the context picker: a group ("Open tabs", "Connections", a connection, a database) or a target that can
 * be attached (a tab or a collection), with its children.
 */
record ContextNode(FilterTarget key, String label, List<ContextNode> children) {

    static ContextNode group(String label, List<ContextNode> children) {
        // The children are copied into an unmodifiable list, so later changes to the caller's list
        // do not show in the tree.
        return new ContextNode(null, label, List.copyOf(children));
    }

    static ContextNode leaf(FilterTarget target) {
        return new ContextNode(target, target.toString(), List.of());
    }

    boolean hasTarget() {
        return key != null;
    }

    FilterTarget getTarget() {
        return key;
    }

    List<ContextNode> getChildren() {
        return children;
    }

    @Override
    public String toString() {
        return label;
    }
}
