/*
 * Defines what a completion source must answer: database and collection listings, sampled
 * documents and server versions, plus an enabled flag for subclasses. Two static helpers shape
 * sample data. buildDocument folds raw BSON documents into one DocumentField tree through
 * DocumentTreeBuilder. indexFieldKeys flattens such a tree into sorted "field-key" items grouped
 * by parent path.
 */
package t3.utils.completion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.bson.Document;

import app.utils.CompletionItem;
import t3.utils.connman.version.Version;
import t3.utils.doctree.DocumentTreeBuilder;
import app.utils.document.ArrayField;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import app.utils.document.ObjectField;
import t3.utils.command.CommandBuilder;

public abstract class ShellCompletionSource {

    /**
     * Not read here; MongoShellCompletionSource passes it to buildDocument when building sample
     * trees.
     */
    private boolean enabled;

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public abstract List<CompletionItem> listDatabases();

    public abstract Version getVersion(String sisterDbExpression);

    public abstract Version getDefaultVersion(String sisterDbExpression);

    public abstract List<CompletionItem> listCollections(String sisterDbExpression);

    public abstract List<CompletionItem> listCollectionsIn(String databaseName);

    public abstract DocumentField sampleDocumentsOf(String collectionExpression);

    public abstract DocumentField collectionDocuments(String databaseName, String collectionName);

    public abstract DocumentField collectionDocumentsIn(String sisterDB, String collectionName);

    public abstract DocumentField lastDocument();

    /**
     * Visits every field depth-first in document order. The LinkedList acts as a stack: top-level
     * fields are queued in order, and children are pushed to the front in reverse, so they come
     * before the next sibling. Each name is recorded once per parent path, so repeats collapse.
     * E.g. top-level a holding b, then c, gives a and c under a's parent path and b under a's
     * path.
     */
    public static Map<String, List<CompletionItem>> indexFieldKeys(DocumentField document) {
        Map<String, List<CompletionItem>> result = new HashMap<>();
        Map<String, Map<String, CompletionItem>> tempMap = new HashMap<>();

        LinkedList<FieldNode> stack = new LinkedList<>();
        for (FieldNode field : (List<FieldNode>) document.getChildren()) {
            stack.addLast(field);
        }

        while (!stack.isEmpty()) {
            FieldNode field = stack.pop();

            Map<String, CompletionItem> presentPaths = tempMap.computeIfAbsent(field.getParent().getPath(), (path) -> new HashMap<>());

            if (!presentPaths.containsKey(field.getName())) {
                presentPaths.put(field.getName(), new CompletionItem(field.getName(), "field-key"));
            }

            if (field instanceof ObjectField) {
                List<FieldNode> children = field.getChildren();
                for (int i = children.size() - 1; i >= 0; i--) {
                    stack.addFirst(children.get(i));
                }
            }

            if (field instanceof ArrayField) {
                List<FieldNode> children = ((ArrayField) field).getChildren();
                for (int i = children.size() - 1; i >= 0; i--) {
                    stack.addFirst(children.get(i));
                }
            }
        }


        // Items within each path are sorted by name; the order of the paths in the HashMap is
        // unspecified.
        for (String key : tempMap.keySet()) {
            Map<String, CompletionItem> presentPaths = tempMap.get(key);
            List<CompletionItem> fields = new ArrayList<>(presentPaths.values());
            fields.sort(Comparator.comparing(CompletionItem::getName));

            result.put(key, fields);
        }

        return result;
    }

    /**
     * Each raw document is converted with CommandBuilder.toValue and added to the same tree, so
     * fields from all samples merge; an empty list gives an empty tree.
     */
    public static DocumentField buildDocument(List<Document> rawValues, boolean enabled) {
        DocumentField tree = new DocumentField();

        for (Document rawValue : rawValues) {
            Object jsonResult = CommandBuilder.toValue(rawValue);
            DocumentTreeBuilder.addValue(tree, jsonResult, enabled);
        }
        return tree;
    }
}
