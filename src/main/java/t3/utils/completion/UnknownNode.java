/*
 * A nameless ParseNode that reports itself as not known and prints as <unknown>.
 */
package t3.utils.completion;

public class UnknownNode extends ParseNode {

    public UnknownNode(int position, ParseNode parent) {
        super("", position, parent);
    }

    @Override
    public boolean isKnown() {
        return false;
    }

    @Override
    public String toString() {
        return "<unknown>";
    }
}
