/*
 * A ParseNode named by its text; ofIndex makes a nameless node and ofName a named one, both
 * without a parent.
 */
package t3.utils.completion;

public class FieldNode extends ParseNode {

    public FieldNode(String name, int position, ParseNode parent) {
        super(name, position, parent);
    }

    public static FieldNode ofIndex(int p) {
        return new FieldNode("", p, null);
    }

    public static FieldNode ofName(String text, int position) {
        return new FieldNode(text, position, null);
    }

    @Override
    public String toString() {
        return getName();
    }
}
