/*
 * Functional interface the query builder uses to create a value editor for a field type inside a
 * given parent composite.
 */
package t3.eldanex.mongodb.querybuilder;

import org.eclipse.swt.widgets.Composite;

import app.utils.document.FieldType;
import t3.utils.docsview.field.editor.AbstractValueEditor;

/**
 * Makes the value editor of a query builder value input for a field type.
 */
@FunctionalInterface
public interface EditorFactory {
    AbstractValueEditor getEditor(FieldType type, Composite parent);
}
