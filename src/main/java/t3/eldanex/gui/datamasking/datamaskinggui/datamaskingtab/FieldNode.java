/*
 * Keeps a mutable tree of document fields, each with a masking action, for the masking editor.
 * Parent links, child order and a remembered index let getFullPath build dotted paths, and let a
 * removed node report where it stood until it is inserted again. Masking choices take two steps:
 * applyChoices records them as pending, and commit turns the first one into the action.
 * setChildAction sets an action directly and drops anything pending.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import t3.utils.sqlexport.model.FieldPath;
import t3.utils.sqlexport.model.FieldType2;

/**
 * A field of the documents a data masking unit writes: its name and type (as a FieldPath), what is done with it
 * ({@link ChildFieldAction}), and its embedded fields. Fields the user added (not in the source) have type
 * {@link FieldType2#DEFAULT}. A node remembers its position in its parent, also after it was taken out, so it can
 * be put back there.
 */
public class FieldNode {

    private FieldNode parent;
    private FieldPath path;
    private final List<FieldNode> children = new ArrayList<>();
    private ChildFieldAction childAction = ChildFieldAction.KEEP;
    private Set<ChildFieldAction> pendingChoices = Set.of();
    /**
     * Last known position in the parent, -1 until the node is first inserted. getIndex reads it
     * only while the node is outside its parent's list.
     */
    private int index = -1;

    /** A node for the parent; it joins the parent's children only when inserted. */
    public FieldNode(FieldNode parent, FieldPath path) {
        this.parent = parent;
        this.path = path;
    }

    public FieldNode getParent() {
        return parent;
    }

    public FieldPath getPath() {
        return path;
    }

    public FieldNode setPath(FieldPath path) {
        this.path = path;
        return this;
    }

    public String getName() {
        return path == null ? "" : path.getName();
    }

    /** The dotted path below the document, e.g. "address.city"; empty for the document itself. */
    public String getFullPath() {
        // The root adds no name, so a field under it yields just "address" and that field's child
        // yields "address.city", never with a leading dot.
        if (parent == null) {
            return "";
        }
        String parentPath = parent.getFullPath();
        return parentPath.isEmpty() ? getName() : parentPath + "." + getName();
    }

    /** True for a field the user added, which the source documents don't have. */
    public boolean isAdded() {
        return path != null && path.getType() == FieldType2.DEFAULT;
    }

    public List<FieldNode> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public FieldNode getChild(String name) {
        for (FieldNode child : children) {
            if (child.getName().equals(name)) {
                return child;
            }
        }
        return null;
    }

    /** The position in the parent: the current one, or the last one while the node is out of its parent. */
    public int getIndex() {
        // contains and indexOf each scan the parent's children, so this takes time linear in the
        // number of siblings.
        return parent != null && parent.children.contains(this) ? parent.children.indexOf(this) : index;
    }

    /** Adds the child at the end (append) or at the start. */
    public void insertChild(FieldNode child, boolean append) {
        insertChild(child, append ? children.size() : 0);
    }

    /** Adds the child at the index (at the end for an index out of range). */
    public void insertChild(FieldNode child, int at) {
        // An out-of-range index appends: with three children, an index of 5 or -1 gives position
        // 3. The child's parent is set here, but the child is not removed from any earlier
        // parent's list.
        int position = at < 0 || at > children.size() ? children.size() : at;
        child.parent = this;
        children.add(position, child);
        child.index = position;
    }

    public void removeChild(FieldNode child) {
        int position = children.indexOf(child);
        if (position >= 0) {
            // The position is saved before removal and the child's parent link is left as it is.
            // getIndex therefore keeps returning that position, and insertChild(child, getIndex())
            // puts the node back.
            child.index = position;
            children.remove(position);
        }
    }

    public ChildFieldAction getChildAction() {
        return childAction;
    }

    /** Sets what is done with the field; null means nothing (the field is kept as it is). */
    public FieldNode setChildAction(ChildFieldAction action) {
        this.childAction = action == null ? ChildFieldAction.KEEP : action;
        this.pendingChoices = Set.of();
        return this;
    }

    /**
     * Takes the masking choices made for the field (e.g. in the field dialog); they apply with {@link #commit()}.
     *
     * @param keepCurrent keep the current action when no choice was made
     */
    public FieldNode applyChoices(Set choices, boolean keepCurrent) {
        // Only ChildFieldAction elements count, and their order is kept, so commit takes the first
        // one chosen. With keepCurrent and no usable choice, the current action becomes the
        // pending one, so commit leaves the action unchanged.
        Set<ChildFieldAction> picked = new LinkedHashSet<>();
        for (Object choice : choices) {
            if (choice instanceof ChildFieldAction action) {
                picked.add(action);
            }
        }
        if (picked.isEmpty() && keepCurrent) {
            picked.add(childAction);
        }
        pendingChoices = picked;
        return this;
    }

    /** Applies the choices taken last: the first one chosen, or keeping the field when none was. */
    public FieldNode commit() {
        childAction = pendingChoices.isEmpty() ? ChildFieldAction.KEEP : pendingChoices.iterator().next();
        pendingChoices = Set.of();
        return this;
    }

    /** A copy of the node and all below it, detached from any parent. */
    public FieldNode copy() {
        // The pending choices are not copied. Each copied child gets the index of its place in the
        // copy, while the top node keeps this node's index.
        FieldNode copy = new FieldNode(null, path);
        copy.childAction = childAction;
        copy.index = index;
        for (FieldNode child : children) {
            copy.insertChild(child.copy(), true);
        }
        return copy;
    }

    /** This node and every node below it, parents first. */
    public List<FieldNode> getDescendants() {
        List<FieldNode> all = new ArrayList<>();
        all.add(this);
        for (FieldNode child : children) {
            all.addAll(child.getDescendants());
        }
        return all;
    }

    @Override
    public String toString() {
        return getFullPath();
    }
}
