/*
 * The local Connections section node, always created with modification allowed.
 */
package app.explorer.tree;

/**
 * The "Connections" section of the local resources: the connections of the connection manager.
 */
public class RemoteSharedConnectionItem extends SharedConnectionItem {

    public RemoteSharedConnectionItem() {
        super(true);
    }
}
