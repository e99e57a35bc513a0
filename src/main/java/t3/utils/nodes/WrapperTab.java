/*
 * Plain folder node in a connection tree; it adds nothing to the base node but its type.
 */
package t3.utils.nodes;

import t3.utils.tree.ConnectionTab;

/**
 * A folder node two levels below a connection in a connection tree (for example the "Users" folder
 * of the connection's admin node).
 */
public class WrapperTab extends ConnectionTab {

    public WrapperTab(String name, ConnectionTab parent) {
        super(name, parent);
    }
}
