/*
 * Builds a tree of FieldNode by merging the fields of sample documents, and rebuilds or rolls back
 * that tree. setSource supplies the documents. refreshFull builds a new tree and moves each
 * matching field's action, and any added fields, into it. refreshPartial only grafts on the fields
 * the model lacks and leaves everything else alone. snapshot and restore pass the root through
 * copy() both when state goes in and when it comes out.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.bson.Document;

import t3.utils.command.CommandBuilder;
import t3.utils.sqlexport.model.FieldPath;

/**
 * The fields of the documents a data masking unit writes, read from a sample of the source documents, with what is
 * done with each field and the fields the user added.
 */
public class TargetModel {

    /** What the model held at one moment, to go back to it. */
    public static final class Snapshot {

        private final FieldNode state;

        /**
         * The constructor is package-private, so only code in this package creates snapshots;
         * others get them from TargetModel.snapshot().
         */
        Snapshot(FieldNode state) {
            this.state = state;
        }

        /**
         * Typed as Object so callers can hand it back to restore as is. Each call returns
         * state.copy() rather than the held node.
         */
        public Object getState() {
            return state.copy();
        }
    }

    private FieldNode root = new FieldNode(null, new FieldPath(null, "", null));
    /**
     * The default supplier gives an empty list, so a refresh before setSource yields a tree with
     * no fields.
     */
    private Supplier<List<Document>> sample = List::of;

    /** Where the source documents come from when the fields are read again. */
    public void setSource(Supplier<List<Document>> sample) {
        this.sample = sample == null ? List::of : sample;
    }

    public FieldNode getRoot() {
        return root;
    }

    public Snapshot snapshot() {
        return new Snapshot(root.copy());
    }

    /** Puts back a state taken with {@link Snapshot#getState()}. */
    public void restore(Object state) {
        // Throws ClassCastException when given anything but a FieldNode, such as the Snapshot
        // itself instead of its getState().
        root = ((FieldNode) state).copy();
    }

    /**
     * Reads the fields from the source again: fields no longer there are dropped; what is done with the others and
     * the added fields stay.
     */
    public void refreshFull() {
        // The new tree is built and filled before root is reassigned, so an exception from
        // sample.get() or build leaves the current tree in place.
        FieldNode fresh = build(sample.get());
        // Example: the model has a (action kept), b (added by the user) and c, and the source now
        // has a and d. fresh starts as a, d. a takes the old action, b is copied in, c is gone and
        // d keeps its default.
        carryOver(root, fresh);
        root = fresh;
    }

    /** Adds the fields the source has now and the model lacks; nothing is dropped. */
    public void refreshPartial() {
        addMissing(build(sample.get()), root);
    }

    /**
     * Walks the old tree by name. A field present in both trees passes its child action across and
     * recurses. A field only in the old tree survives only when isAdded() is true.
     */
    private static void carryOver(FieldNode from, FieldNode into) {
        for (FieldNode child : from.getChildren()) {
            FieldNode match = into.getChild(child.getName());
            if (match != null) {
                match.setChildAction(child.getChildAction());
                carryOver(child, match);
            } else if (child.isAdded()) {
                // The copy goes in at the position child.getIndex() reports, and any of its
                // subfields come along in the copy.
                into.insertChild(child.copy(), child.getIndex());
            }
        }
    }

    /**
     * Both the into tree's existing nodes and their actions are untouched. Only names absent under
     * a node are inserted, and a present name is descended into to look for deeper gaps.
     */
    private static void addMissing(FieldNode from, FieldNode into) {
        for (FieldNode child : from.getChildren()) {
            FieldNode match = into.getChild(child.getName());
            if (match == null) {
                // A copy is inserted so the temporary tree from build and the model never share
                // this node.
                into.insertChild(child.copy(), true);
            } else {
                addMissing(child, match);
            }
        }
    }

    /** The field tree of the documents: every field any of them has, embedded documents included. */
    public static FieldNode build(List<Document> documents) {
        FieldNode top = new FieldNode(null, new FieldPath(null, "", null));
        for (Document document : documents) {
            merge(top, document);
        }
        return top;
    }

    private static void merge(FieldNode node, Map<String, Object> document) {
        for (Map.Entry<String, Object> entry : document.entrySet()) {
            FieldNode child = node.getChild(entry.getKey());
            if (child == null) {
                // The type comes from the first document that has the key. The same key with
                // another value type in later documents doesn't change it.
                child = new FieldNode(node, new FieldPath(null, entry.getKey(), CommandBuilder.typeOf(entry.getValue())));
                node.insertChild(child, true);
            }
            // Only embedded Document values are descended into. Arrays, even of documents, add
            // just the field itself. Example: {a:1, b:{c:2}} then {b:{d:3}} gives a and b, with b
            // holding c and d.
            if (entry.getValue() instanceof Document embedded) {
                merge(child, embedded);
            }
        }
    }
}
