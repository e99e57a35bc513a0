/*
 * Folds sampled documents into one DocumentField so that every field seen in any sample appears
 * once. addValue hands each document to mergeInto, which moves unseen children into the tree and
 * recurses into objects present on both sides. With mergeArrays on, it also sends arrays present
 * on both sides to mergeArray, which folds the objects of the source array into the target array's
 * first object element. Source nodes are moved, not copied, so a merged sample's nodes then belong
 * to the tree. Where both sides hold a field of different kinds, the tree keeps what came first.
 */
package t3.utils.doctree;

import java.util.List;

import app.utils.document.ArrayField;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import app.utils.document.ObjectField;

/**
 * Merges sampled documents into one field tree, so that the fields of all samples show up
 * together: a field seen in several documents appears once, nested objects are merged field by
 * field, and (when array merging is enabled) the objects inside arrays are merged into the array's
 * first object element.
 */
public final class DocumentTreeBuilder {

    private DocumentTreeBuilder() {
    }

    /**
     * Adds the fields of the value (a document tree as built by CommandBuilder.toValue) to the tree.
     * Values that are not documents are ignored.
     */
    public static void addValue(DocumentField tree, Object value, boolean mergeArrays) {
        // A null tree or a non-object value is ignored.
        if (tree == null || !(value instanceof ObjectField object)) {
            return;
        }
        mergeInto(tree, object, mergeArrays);
    }

    private static void mergeInto(ObjectField target, ObjectField source, boolean mergeArrays) {
        // Iterates a snapshot because the loop moves children out to the target.
        for (Object o : List.copyOf(source.getChildren())) {
            FieldNode child = (FieldNode) o;
            FieldNode existing = target.getChild(child.getName());
            if (existing == null) {
                // The node is re-parented before it is added, so it points at its new parent.
                child.setParent(target);
                target.addChild(child);
            } else if (existing instanceof ObjectField e && child instanceof ObjectField c
                    && !(existing instanceof ArrayField) && !(child instanceof ArrayField)) {
                // Arrays are excluded from the object branch, so they are merged only through
                // mergeArray.
                mergeInto(e, c, mergeArrays);
            } else if (mergeArrays && existing instanceof ArrayField ea && child instanceof ArrayField ca) {
                // Without mergeArrays, the first array seen is kept unchanged.
                mergeArray(ea, ca);
            }
        }
    }

    private static void mergeArray(ArrayField target, ArrayField source) {
        // For example, with target [1, {a}] and source [{b}, {c}], {a} is the first object; b and
        // c are merged into it, leaving [1, {a, b, c}].
        ObjectField firstObject = null;
        for (Object o : target.getChildren()) {
            if (o instanceof ObjectField obj && !(o instanceof ArrayField)) {
                firstObject = obj;
                break;
            }
        }
        for (Object o : List.copyOf(source.getChildren())) {
            if (o instanceof ObjectField obj && !(o instanceof ArrayField)) {
                // An array with no object yet adopts the source's first object, which then takes
                // in the later ones.
                if (firstObject == null) {
                    obj.setParent(target);
                    target.append(obj);
                    firstObject = obj;
                } else {
                    // Arrays nested in these objects are always merged, whatever mergeArrays was.
                    mergeInto(firstObject, obj, true);
                }
            }
        }
    }
}
