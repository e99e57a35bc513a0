/*
 * Picks the inline value editor for a field type and builds an EditorHelper that checks typed text
 * against that type. A null type is treated as STRING. DATE, ISODATE and TIMESTAMP get a text
 * field with a chooser button, DBREF gets a document field chooser with a fresh ConnectionInfo,
 * and every other type gets a plain checked text field.
 */
package t3.utils.docsview.editing;

import org.eclipse.swt.widgets.Composite;

import app.utils.ConnectionInfo;
import app.utils.JsonFormatter;
import app.utils.document.FieldType;
import t3.utils.docsview.field.editor.AbstractValueEditor;
import t3.utils.docsview.field.editor.BaseFieldEditor;
import t3.utils.docsview.field.editor.DocumentFieldChooser;
import t3.utils.docsview.field.editor.TextFieldChooser;
import t3.utils.docsview.field.input.EditorHelper;

/**
 * Makes the inline editor for a value of a field type: a text field with a chooser button for
 * dates and times, a field chooser for references, a plain checked text field for the rest.
 */
public final class EditorFactories {

    /**
     * Only static use; no instances.
     */
    private EditorFactories() {
    }

    public static AbstractValueEditor defaultEditor(FieldType type, Composite parent) {
        // Defaulting to STRING keeps the switch below from failing, since a switch on a null enum
        // throws NullPointerException.
        FieldType t = type == null ? FieldType.STRING : type;
        EditorHelper helper = new EditorHelper(t, new JsonFormatter());
        return switch (t) {
            case DATE, ISODATE, TIMESTAMP -> new TextFieldChooser(parent, helper, t, null);
            case DBREF -> new DocumentFieldChooser(parent, t, new ConnectionInfo());
            default -> new BaseFieldEditor(parent, helper, null);
        };
    }
}
