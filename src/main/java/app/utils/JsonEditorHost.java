/*
 * Holds the Text widget whose content the JSON editor dialog edits.
 */
package app.utils;

import org.eclipse.swt.widgets.Text;

/**
 * A query text field whose text can be edited, formatted, in the larger "Query JSON Editor"
 * dialog (see {@link JsonEditorListener}).
 */
class JsonEditorHost
{
	/**
	 * The same widget object is shared, so edits in the dialog land in this field.
	 */
	final Text editor;

	JsonEditorHost(Text editor)
	{
		this.editor = editor;
	}
}
