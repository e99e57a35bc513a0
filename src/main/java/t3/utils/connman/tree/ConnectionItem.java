package t3.utils.connman.tree;

/**
 * Marks a node of a connection tree that stands for one server of the connection (a replica set
 * member) below the connection's node; the File menu lists such nodes as {@link Server}s.
 */
public interface ConnectionItem {
}
