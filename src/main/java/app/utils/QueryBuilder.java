/*
 * Builds a FieldPath query tree from document field nodes. The root FieldPath has the caller's
 * name, and FieldPath.createField makes one child for each top-level node, passing the three
 * flags. buildFromListOptions merges several objects first, buildFromNode starts from a single
 * field, and both end in buildFromNodes. collectKeys lists the path of every node in a field's
 * subtree.
 */
package app.utils;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import app.utils.document.ObjectField;
import t3.utils.sqlexport.model.ExportFieldList;
import t3.utils.sqlexport.model.FieldPath;

public class QueryBuilder {

    public static FieldPath buildFromList(String name, List<ObjectField> objects, boolean addExtractLabel) {
        // arrayPathMode and collectionWrapping are both false on this path.
        return buildFromListOptions(name, objects, addExtractLabel, false, false);
    }

    public static FieldPath buildFromListOptions(String name, List<ObjectField> objects, boolean addExtractLabel, boolean arrayPathMode, boolean collectionWrapping) {
        // Collects the children of all given objects and passes their root nodes to
        // SampleFetcher.sampleDocument. The query is built from the children of the field it returns.
        List<FieldNode> nodes = objects.stream()
                .map(object -> (List<FieldNode>) object.getChildren())
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        // Children that share a root node give that root more than once, because the list keeps
        // duplicates.
        DocumentField root = t3.utils.sampling.SampleFetcher.sampleDocument((Collection) nodes.stream()
                        .map(FieldNode::getRootNode)
                        .collect(Collectors.toList())
                , false, 100);
        return buildFromNode(name, root, addExtractLabel, arrayPathMode, collectionWrapping);
    }

    public static FieldPath buildFromNode(String name, DocumentField object, boolean addExtractLabel, boolean arrayPathMode, boolean collectionWrapping) {
        List<FieldNode> nodes = object.getChildren();
        return buildFromNodes(name, nodes, addExtractLabel, arrayPathMode, collectionWrapping);
    }


    private static FieldPath buildFromNodes(String name, List<FieldNode> nodes, boolean addExtractLabel, boolean arrayPathMode, boolean collectionWrapping) {
        ExportFieldList queryFields = new ExportFieldList();
        // The root gets the caller's name, and each child field is built with query as its first
        // argument.
        FieldPath query = new FieldPath(null, name, queryFields);
        for (FieldNode node : nodes) {
            // The child fields follow the order of nodes.
            queryFields.add(FieldPath.createField(query, node, addExtractLabel, arrayPathMode, collectionWrapping));
        }
        return query;
    }

    /**
     * Returns the raw paths in first-seen order, with the start field's own path first.
     */
    public static Set collectKeys(DocumentField object) {
        Set keys = new LinkedHashSet();
        // breadth-first: nodes are added at the tail and taken from the head
        Deque<FieldNode> queue = new ArrayDeque<>();
        // For a field r with children x and y, where x has child z, the paths come out in the
        // order r, x, y, z.
        queue.add(object);
        while (!queue.isEmpty()) {
            FieldNode currentNode = queue.pop();
            // The LinkedHashSet drops a path seen before while keeping first-seen order.
            keys.add(currentNode.getPath());
            queue.addAll(currentNode.getChildren());
        }
        return keys;
    }

}
