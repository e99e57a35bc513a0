/*
 * Callback that takes a database container node to refresh. It is a functional interface, so a
 * lambda or method reference can supply it.
 */
package t3.eldanex.gui;

import t3.utils.tree.ContainerNode;

/**
 * Reloads a database node of the connection tree, e.g. after collections were copied into it.
 */
@FunctionalInterface
public interface Refresher {

    void refresh(ContainerNode database);
}
