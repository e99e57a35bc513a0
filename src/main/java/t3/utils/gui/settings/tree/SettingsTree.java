/*
 * Holds the root nodes of the preferences tree and a map from node to lowercase search keywords.
 * find and pathTo walk the live child lists, and search matches keywords by substring. addNode and
 * removeNode keep the keyword map in step as nodes leave or return to the tree. The keyword
 * methods are synchronized on the tree, while find, pathTo and getRootNodes are not.
 */
package t3.utils.gui.settings.tree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The nodes of the preferences tree with the search keywords of each node. The root list can be
 * changed (nodes removed and put back as the licence changes).
 */
public class SettingsTree {

    private final List<SettingsNode> rootNodes;
    /**
     * Keyed by node equality, which is feature equality, and kept in insertion order, so search
     * results come out in the order the nodes first got a keyword.
     */
    private final Map<SettingsNode, Set<String>> keywords = new LinkedHashMap<>();

    public SettingsTree(Collection<SettingsNode> rootNodes) {
        // The roots are copied into a private mutable list, and getRootNodes hands out that list
        // itself for callers to change.
        this.rootNodes = new ArrayList<>(rootNodes);
    }

    public List<SettingsNode> getRootNodes() {
        return rootNodes;
    }

    /**
     * The node of the feature anywhere in the tree, or null when it is not (or no longer) there.
     */
    public SettingsNode find(LicenseDialogFeature feature) {
        // Breadth-first: pop takes from the front and children go to the back, so a match nearer
        // the roots is found first; returns null when no node has the feature.
        Deque<SettingsNode> queue = new ArrayDeque<>(rootNodes);
        while (!queue.isEmpty()) {
            SettingsNode node = queue.pop();
            if (node.getFeature() == feature) {
                return node;
            }
            queue.addAll(node.getChildren());
        }
        return null;
    }

    public synchronized void addSearchKeyword(SettingsNode node, String keyword) {
        // Keywords are lowered under Locale.ROOT, so matching does not depend on the default
        // locale, and the set drops a repeated keyword.
        keywords.computeIfAbsent(node, n -> new LinkedHashSet<>()).add(keyword.toLowerCase(Locale.ROOT));
    }

    /** Registers the node's keyword again (after the node was put back into the tree). */
    public void addNode(SettingsNode node, String keyword) {
        addSearchKeyword(node, keyword);
    }

    /** Forgets the keyword of a node taken out of the tree. */
    public synchronized void removeNode(SettingsNode node, String keyword) {
        Set<String> words = keywords.get(node);
        if (words != null) {
            words.remove(keyword.toLowerCase(Locale.ROOT));
            // An entry whose last keyword is gone is removed, so the node no longer shows up in
            // search.
            if (words.isEmpty()) {
                keywords.remove(node);
            }
        }
    }

    /**
     * The nodes with a keyword containing the term (ignoring case); the tree's filter shows the
     * path to them and the nodes below them.
     */
    public synchronized Set<SettingsNode> search(String term) {
        Set<SettingsNode> result = new LinkedHashSet<>();
        // A null or blank term gives an empty set, not every node.
        if (term == null || term.isBlank()) {
            return result;
        }
        String lower = term.trim().toLowerCase(Locale.ROOT);
        for (Map.Entry<SettingsNode, Set<String>> entry : keywords.entrySet()) {
            // Substring match on the trimmed, lowered term; for example, the term " Driv " becomes
            // "driv" and matches the stored keyword "jdbc drivers".
            if (entry.getValue().stream().anyMatch(word -> word.contains(lower))) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    /** The nodes from a root down to the node; empty when the node is not in the tree. */
    public List<SettingsNode> pathTo(SettingsNode target) {
        for (SettingsNode root : rootNodes) {
            List<SettingsNode> path = new ArrayList<>();
            if (collectPath(root, target, path)) {
                return path;
            }
        }
        return new ArrayList<>();
    }

    /**
     * Depth-first with backtracking: each node is added, and removed again when neither it nor any
     * descendant is the target, so the list holds exactly the path when true is returned. For
     * example, with root R whose child C is the target, the list ends as [R, C].
     */
    private static boolean collectPath(SettingsNode node, SettingsNode target, List<SettingsNode> path) {
        path.add(node);
        if (node.equals(target)) {
            return true;
        }
        for (SettingsNode child : node.getChildren()) {
            if (collectPath(child, target, path)) {
                return true;
            }
        }
        path.remove(path.size() - 1);
        return false;
    }
}
