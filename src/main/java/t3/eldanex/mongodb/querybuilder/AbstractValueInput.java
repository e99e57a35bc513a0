/*
 * Mirrors DataTypeEditor's valueHolder and editor into the fieldNode and valueEditor fields. The
 * copies are refreshed after construction and after every setValue, so the two pairs never drift
 * apart. updateValue either rebuilds through setValue, when the editor is missing, disposed or the
 * type changed, or pushes the new value into the existing editor. Subclasses supply applyValue,
 * which updateEditor delegates to.
 */
package t3.eldanex.mongodb.querybuilder;

import java.util.Objects;

import org.eclipse.swt.widgets.Composite;

import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import t3.utils.docsview.field.editor.AbstractValueEditor;
import t3.utils.tabs.Persistable;

/**
 * A value editor of the query builder that keeps its state with the session: the typed value
 * ({@link #fieldNode}) and the editor widget showing it ({@link #valueEditor}), both replaced
 * whenever the type changes.
 */
public abstract class AbstractValueInput extends DataTypeEditor implements Persistable {

    /** The edited value and its type; the same node as the editor's value holder. */
    protected FieldNode fieldNode;
    /** The widget editing the value; the same widget as the editor. */
    protected AbstractValueEditor valueEditor;

    protected AbstractValueInput(Composite parent, ConfigTreeView owner, FieldType fieldType, Object value,
                                 QueryBuilderCallbacks callbacks, EditorFactory factory) {
        super(parent, owner, fieldType, value, callbacks, factory);
        // Copies valueHolder and editor as they stand once the super constructor has returned.
        syncFields();
    }

    @Override
    protected void setValue(FieldType type, Object value) {
        super.setValue(type, value);
        // The copies are taken again after super.setValue, so an override of setValue must keep
        // calling super.
        syncFields();
    }

    private void syncFields() {
        fieldNode = valueHolder;
        valueEditor = editor;
    }

    /** Shows the held value in the editor again. */
    protected abstract void applyValue();

    @Override
    protected void updateEditor() {
        applyValue();
    }

    /**
     * Shows the type and value: a new type rebuilds the editor, a new value of the same type is
     * put into the existing editor.
     */
    protected void updateValue(FieldType type, Object value) {
        // This is the rebuild path, taken for a missing or disposed editor or a different type.
        // setValue is followed by a recolour and a relayout of the row.
        if (valueEditor == null || valueEditor.isDisposed() || type != fieldNode.getFieldType()) {
            setValue(type, value);
            updateColors();
            layout(true, true);
            return;
        }
        // For the same type, the editor's value is set only when it differs, so an unchanged value
        // doesn't reset the widget. The node takes the value either way.
        if (!Objects.equals(valueEditor.getValue().getValue(), value)) {
            valueEditor.setValue(value);
        }
        fieldNode.setValue(value);
    }

    /** Switches the value to the type, converting it where possible. */
    public void setFieldType(FieldType type) {
        changeType(type);
    }

    public FieldNode getFieldNode() {
        return fieldNode;
    }

    /** The held value. */
    public Object getValue() {
        return fieldNode == null ? null : fieldNode.getValue();
    }

    public FieldType getFieldType() {
        return fieldNode == null ? null : fieldNode.getFieldType();
    }

    /**
     * Sets type and value, e.g. from a field dropped on the row.
     */
    public void setTypedValue(FieldType type, Object value) {
        // Always rebuilds, unlike updateValue, even when the type and value are unchanged.
        setValue(type, value);
        updateColors();
        layout(true, true);
    }
}
