/*
 * Holds a compared pair of document trees and derives the pair's overall state from the source
 * root's comparison value. The prepare methods make the two trees line up field for field, but
 * only for matched pairs. They walk one tree and insert UNDEFINED placeholders into the other,
 * linking each placeholder and its real field as owners of each other. The comparison panel relies
 * on these owner links to show the other side of a row. Calling both prepare methods gives each
 * tree the other's one-sided fields.
 */
package t3.compare.ui.result;

import java.util.ArrayList;
import java.util.List;

import app.utils.document.ArrayField;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import app.utils.document.ObjectField;
import app.utils.document.SyncState;

/**
 * A compared document pair: the source and target field trees with every field's sync state. Once prepared, both
 * trees hold the same fields in the same order (a field missing on one side stands there as an empty placeholder),
 * so the two sides can be shown row by row.
 */
public class DiffResult {

    private final DocumentField source;
    private final DocumentField target;

    public DiffResult(DocumentField source, DocumentField target) {
        this.source = source;
        this.target = target;
    }

    public DocumentField getSource() {
        return source;
    }

    public DocumentField getTarget() {
        return target;
    }

    /** The pair's state: identical, differing, or a document on one side only. */
    public SyncState getState() {
        // Both one-sided variants collapse to SOURCE_ONLY or TARGET_ONLY. Any state that is not
        // IDENTICAL counts as DIFFERING.
        SyncState state = source.getComparison();
        if (state == SyncState.SOURCE_ONLY_SOURCE_SIDE || state == SyncState.SOURCE_ONLY_TARGET_SIDE) {
            return SyncState.SOURCE_ONLY;
        }
        if (state == SyncState.TARGET_ONLY_SOURCE_SIDE || state == SyncState.TARGET_ONLY_TARGET_SIDE) {
            return SyncState.TARGET_ONLY;
        }
        return state == SyncState.IDENTICAL ? SyncState.IDENTICAL : SyncState.DIFFERING;
    }

    /** Adds to the source tree a placeholder for every field only the target has. */
    public void prepareSource() {
        // Pairs with a document on one side only are left untouched, since there is no second tree
        // to align.
        if (isMatched()) {
            align(target, source, SyncState.TARGET_ONLY_TARGET_SIDE, SyncState.TARGET_ONLY_SOURCE_SIDE);
        }
    }

    /** Adds to the target tree a placeholder for every field only the source has. */
    public void prepareTarget() {
        if (isMatched()) {
            align(source, target, SyncState.SOURCE_ONLY_SOURCE_SIDE, SyncState.SOURCE_ONLY_TARGET_SIDE);
        }
    }

    private boolean isMatched() {
        SyncState state = source.getComparison();
        return state == SyncState.IDENTICAL || state == SyncState.DIFFERING;
    }

    /**
     * For each child of from marked oneSided that into lacks, inserts into into an empty field marked placeholder at
     * the same position; recurses into children both sides have.
     */
    private static void align(FieldNode from, FieldNode into, SyncState oneSided, SyncState placeholder) {
        // Only objects and arrays can receive placeholders. A scalar on the receiving side ends
        // the walk for that branch.
        if (!(into instanceof ObjectField) && !(into instanceof ArrayField)) {
            return;
        }
        // Iterates over a snapshot of from's children.
        List<FieldNode> children = new ArrayList<>((List<FieldNode>) from.getChildren());
        for (int i = 0; i < children.size(); i++) {
            FieldNode child = children.get(i);
            FieldNode other = into.getChild(child.getName());
            // A field missing on the other side gets a placeholder only if it is marked oneSided.
            // A missing field with any other state is skipped.
            if (other == null && child.getComparison() == oneSided) {
                FieldNode empty = new FieldNode(into, child.getName(), FieldType.UNDEFINED, null);
                empty.setComparison(placeholder);
                // The owner links run both ways, so either node leads to its counterpart.
                empty.setOwner(child);
                child.setOwner(empty);
                if (into instanceof ArrayField array) {
                    // Array placeholders always go at the end.
                    array.append(empty);
                } else {
                    ObjectField object = (ObjectField) into;
                    // Object placeholders keep the source position, clamped to the current size.
                    // For example, index 5 into an object with 3 children inserts at 3.
                    object.insertAt(Math.min(i, object.getChildren().size()), empty);
                }
            } else if (other != null) {
                // Fields present on both sides are aligned recursively with the same states.
                align(child, other, oneSided, placeholder);
            }
        }
    }
}
