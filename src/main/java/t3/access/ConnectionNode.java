/*
 * Pairs one root connection config with an ordered list of child configs. Equality and hash code
 * depend only on the root, so two nodes with the same root but different children compare equal.
 * getChildren returns the live list, and containsChild relies on ConnectionConfig equality.
 */
package t3.access;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.utils.connman.ConnectionConfig;

public class ConnectionNode {
    private final ConnectionConfig root;
    private final List<ConnectionConfig> children = new ArrayList<>();

    public ConnectionNode(ConnectionConfig root) {
        this.root = root;
    }

    public void addChild(ConnectionConfig child) {
        children.add(child);
    }

    public boolean containsChild(ConnectionConfig child) {
        return children.contains(child);
    }

    public List<ConnectionConfig> getChildren() {
        return children;
    }
    public UUID getId() {
        return root.getId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ConnectionNode)) {
            return false;
        }
        final ConnectionNode other = (ConnectionNode) o;
        return root.equals(other.root);
    }

    @Override
    public int hashCode() {
        return root.hashCode();
    }

    public ConnectionConfig getConnection() {
        return root;
    }
}
