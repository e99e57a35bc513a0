package t3.eldanex.mongodb.querybuilder;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import app.utils.ColumnType;
import t3.utils.swt.SwtUtils;
import t3.utils.tabs.Persistable;

/**
 * An entry of the visual query builder: a field rule row or a group of entries. Each entry sits in
 * a parent group, below the label that shows how it joins the entries before it, and renders its
 * part of the query.
 */
public abstract class ConfigTreeView extends Composite {

    /** The group this entry sits in; null for the root group. */
    QueryGroup parentGroup;
    /** The same group, as the drag and drop code knows it. */
    QueryGroup parentView;
    /** The joining label shown above this entry; null when it has none. */
    private Label label;

    protected ConfigTreeView(Composite parent, int style, QueryGroup container) {
        super(parent, style);
        this.parentGroup = container;
        this.parentView = container;
    }

    /**
     * Finishes construction: registers the entry's state for saving (when it keeps one) and
     * applies the colours.
     */
    void initialize() {
        if (this instanceof Persistable persistable) {
            persistable.registerState();
        }
        applyTheme();
    }

    public QueryGroup getParentGroup() {
        return parentGroup;
    }

    /**
     * True when the group lies inside this entry (a group can't be dropped into itself).
     */
    public boolean isAncestorOf(QueryGroup group) {
        for (QueryGroup g = group; g != null; g = g.parentGroup) {
            if (g == this) {
                return true;
            }
        }
        return false;
    }

    /**
     * The outermost group of the builder.
     */
    QueryGroup findRootGroup() {
        return parentGroup == null ? null : parentGroup.findRootGroup();
    }

    public Label getLabel() {
        return label;
    }

    public void attachLabel(Label label) {
        this.label = label;
    }

    /**
     * Disposes the joining label, e.g. when the entry is removed.
     */
    public void detachLabel() {
        if (!SwtUtils.isDisposed(label)) {
            label.dispose();
        }
        label = null;
    }

    /**
     * Takes the parent's background for the entry and its label.
     */
    protected void applyTheme() {
        if (getParent() != null) {
            setBackground(getParent().getBackground());
        }
        if (!SwtUtils.isDisposed(label)) {
            label.setBackground(label.getParent().getBackground());
        }
    }

    /** Re-reads the field name proposals offered while typing. */
    public void refreshProposals() {
    }

    /** Forgets remembered interaction state (hover, pending drops). */
    void clearState() {
    }

    /** This entry's part of the query, e.g. {@code "age": { $gt: 30 }}. */
    public abstract String toQuery();

    /** The field path the entry works on; null when it has none. */
    public abstract String getPath();

    /** True when the entry has nothing to contribute to the query. */
    public abstract boolean isEmpty();

    /** Whether the entry takes part in the query (TRUE, FALSE or mixed for groups). */
    public abstract ColumnType getInclusion();

    public abstract void setIncluded(boolean included);

    /** True when the entry holds a value that can't be used. */
    protected abstract boolean isInvalid();
}
