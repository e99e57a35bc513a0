/*
 * Labelled Statistics and placed under a database node; getDatabase casts the tab's parent back to
 * ContainerNode.
 */
package t3.utils.model;

import t3.utils.tree.ConnectionTab;
import t3.utils.tree.ContainerNode;

/** The "Statistics" entry of a database in the connection tree; opening it shows the statistics. */
public class StatsNode extends ConnectionTab {

    public StatsNode(ContainerNode database) {
        super("Statistics", database);
    }

    public ContainerNode getDatabase() {
        return (ContainerNode) getParent();
    }
}
