/*
 * Lets the user pick the drop behaviour of a constraint-holding element in a column viewer,
 * offering only the behaviours the connection's SQL format supports. The editing-support base
 * reaches this class through the overridden option, selection and label hooks, which delegate to
 * typed helpers. Choosing an option stores it on the constraint, saves it, and then refreshes the
 * editor's viewer and state.
 */
package t3.eldanex.gui.editors;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ColumnViewer;

import t3.veltavio.SqlFormat;
import t3.utils.sqlexport.ConstraintHolder;
import t3.utils.sqlexport.mongomappings.DropBehavior;
import t3.utils.viewers.ColumnEditingSupport;

/**
 * Cell editor that manages the drop option.
 */
class DropOptionEditor extends ColumnEditingSupport {
    final EditorContext context;
    final TableEditorPage page;

    DropOptionEditor(TableEditorPage page, ColumnViewer viewer, EditorContext context) {
        super(viewer);
        this.page = page;
        this.context = context;
    }

    protected String toLabel(DropBehavior behavior) {
        return behavior.getDescription();
    }

    protected DropBehavior getDropOption(Object o) {
        // Every element given to this editor must be a ConstraintHolder, or this cast fails with a
        // ClassCastException.
        return ((ConstraintHolder) o).getConstraint().getDropBehavior();
    }

    protected void setDropOption(Object o, DropBehavior behavior) {
        ConstraintHolder holder = (ConstraintHolder) o;
        holder.getConstraint().setDropBehavior(behavior);
        // The constraint is saved before the refresh so the viewer redraws from the updated value.
        holder.getConstraint().save();
        page.editor.viewer.refresh();
        page.editor.updateState();
    }

    protected DropBehavior[] listDropOptions(Object o) {
        List list = new ArrayList<>();
        // NO_DROP is offered whatever the format supports.
        list.add(DropBehavior.NO_DROP);
        SqlFormat format = page.editor.connection.getFormat();
        // Example: implicit cascade gives NO_DROP and DROP_CASCADE, explicit cascade alone gives
        // all three, and neither gives NO_DROP and DROP.
        if (!format.isCascadeDropTableImplicitlySupported()) {
            list.add(DropBehavior.DROP);
        }
        if (format.isCascadeDropTableImplicitlySupported() || format.isCascadeDropTableExplicitlySupported()) {
            list.add(DropBehavior.DROP_CASCADE);
        }
        return (DropBehavior[]) list.toArray(new DropBehavior[0]);
    }

    @Override
    protected Object[] getOptions(Object o) {
        return listDropOptions(o);
    }

    @Override
    protected void setSelectedOption(Object o, Object value) {
        setDropOption(o, (DropBehavior) value);
    }

    @Override
    protected Object getSelectedOption(Object o) {
        return getDropOption(o);
    }

    @Override
    protected String getLabel(Object o) {
        return toLabel((DropBehavior) o);
    }
}
