/*
 * Pairs a display label, which toString returns, with the node it stands for; getNode hands that
 * node to whatever handles opening.
 */
package t3.utils.model;

/**
 * A top-level entry of the connection tree that stands for another node (e.g. a connection); opening
 * it expands that node.
 */
public class RootNode {

    private final String label;
    private final Object node;

    public RootNode(String label, Object node) {
        this.label = label;
        this.node = node;
    }

    public Object getNode() {
        return node;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}
