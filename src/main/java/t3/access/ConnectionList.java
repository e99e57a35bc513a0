/*
 * Holds connection nodes in insertion order. copyOf makes a new list with the same node objects,
 * and getItems exposes the live list, so adding through it changes this instance.
 */
package t3.access;

import java.util.ArrayList;
import java.util.List;

/**
 * Container for a list of connection nodes.
 */
public class ConnectionList {

    private final List<ConnectionNode> items = new ArrayList<>();

    public ConnectionList() {
    }

    private ConnectionList(ConnectionList other) {
        items.addAll(other.getItems());
    }

    public static ConnectionList copyOf(ConnectionList source) {
        return new ConnectionList(source);
    }

    public void add(ConnectionNode node) {
        items.add(node);
    }

    public List<ConnectionNode> getItems() {
        return items;
    }
}
