/*
 * A named, ordered list of nodes that forms one section of a group; its nodes are also children of
 * the group.
 */
package app.explorer.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * One section of a group's children (for example its connections, its queries or its tasks).
 */
public class NodeList {

    private final String name;
    private final List<ResourceItem> children = new ArrayList<>();

    public NodeList(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The live list is returned, so callers see changes in place and any change they make alters
     * the section.
     */
    public List<ResourceItem> getChildren() {
        return children;
    }

    public void add(ResourceItem item) {
        children.add(item);
    }

    public void clear() {
        children.clear();
    }
}
