/*
 * Abstract SWT composite for one node of the query builder tree, linking it to its parent group,
 * its joining label and the query output that subclasses implement. It also keeps a keyed set of
 * controls whose values are saved. registerControl records a control, loadState pushes values from
 * the state being restored into the controls, and writeExtras copies the controls' current values
 * into a TabDescriptorBase. initialize finishes construction by registering Persistable entries
 * and applying colours.
 */
package t3.eldanex.mongodb.querybuilder;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import app.utils.ColumnType;
import t3.utils.swt.SwtUtils;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;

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
        // Both links start at the container; isAncestorOf and findRootGroup follow only
        // parentGroup.
        this.parentView = container;
    }

    /**
     * Finishes construction: registers the entry's state for saving (when it keeps one) and
     * applies the colours.
     */
    void initialize() {
        if (this instanceof Persistable persistable) {
            // Entries that are not Persistable skip registration and only get their colours.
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
        // Walks up from the group through the parentGroup links. Reaching this entry means the
        // group sits inside it, and a group counts as inside itself.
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
        // This base code returns null for an entry that has no parent group.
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
        // The field is cleared in every case, so getLabel returns null afterwards.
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
            // The label takes its own parent's background, which need not be the entry's parent.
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

    // ------------------------------------------------------------------ state of bound controls

    /** Controls whose values are saved with the entry's state, by key. */
    private final Map<String, Control> boundControls = new LinkedHashMap<>();
    /** The values the bound controls had at the last change. */
    private final Map<String, Object> controlValues = new LinkedHashMap<>();

    /**
     * Saves the control's value under the key with the entry's state.
     */
    void registerControl(Control control, String key) {
        // A second control under the same key replaces the first. Its value is noted at once, so
        // writeExtras still has a value if the control is disposed later.
        boundControls.put(key, control);
        controlValues.put(key, valueOf(control));
    }

    /**
     * Gives the bound controls the values saved in the state being restored, if any.
     */
    void loadState() {
        TabDescriptorBase state = Persistable.current();
        if (state == null) {
            // With no state being restored, the controls keep the values they were built with.
            return;
        }
        boundControls.forEach((key, control) -> {
            Object value = state.get(key);
            // Keys missing from the state, and disposed controls, are left as they are.
            if (value != null && !SwtUtils.isDisposed(control)) {
                if (control instanceof Combo c) {
                    // Combos are matched by item text, so a saved text that is no longer among the
                    // items leaves the selection unchanged.
                    int index = c.indexOf(String.valueOf(value));
                    if (index >= 0) {
                        c.select(index);
                    }
                } else if (control instanceof Button b) {
                    // Anything other than Boolean.TRUE, including the string "true", unchecks the
                    // button.
                    b.setSelection(Boolean.TRUE.equals(value));
                } else if (control instanceof Text t) {
                    t.setText(String.valueOf(value));
                }
            }
        });
        // Records the loaded values, so controlValues matches the controls.
        loadStateChanged();
    }

    /**
     * Takes note of the bound controls' current values, for the next save.
     */
    void loadStateChanged() {
        boundControls.forEach((key, control) -> {
            if (!SwtUtils.isDisposed(control)) {
                controlValues.put(key, valueOf(control));
            }
        });
    }

    /**
     * Writes the noted values of the bound controls into the state.
     */
    void writeExtras(TabDescriptorBase state) {
        // Refreshes first, so the written values are the controls' values at this moment. Disposed
        // controls keep their last noted value, which is still written.
        loadStateChanged();
        controlValues.forEach((key, value) -> {
            // Null entries are skipped: a control that was disposed when first noted, or of a type
            // other than Combo, Button or Text.
            if (value != null) {
                state.put(key, value);
            }
        });
    }

    private static Object valueOf(Control control) {
        if (SwtUtils.isDisposed(control)) {
            return null;
        }
        if (control instanceof Combo c) {
            // Saves the combo's text rather than its index, matching the indexOf lookup in
            // loadState.
            return c.getText();
        }
        if (control instanceof Button b) {
            return b.getSelection();
        }
        if (control instanceof Text t) {
            return t.getText();
        }
        return null;
    }
}
