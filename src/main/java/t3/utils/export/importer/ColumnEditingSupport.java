/*
 * Lets a table column edit each ConfigRow's field name through a plain text cell editor, but only
 * on rows that report the name as editable. The untyped viewer callbacks cast their element to
 * ConfigRow and delegate to the typed methods, so the viewer must supply ConfigRow elements. An
 * accepted name is stored on the row and passed, with the row's source field, to the page's
 * renameField.
 */
package t3.utils.export.importer;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

import app.utils.DocumentValues;
import app.utils.ValidationResult;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.swt.SwtUtils;
import t3.utils.viewers.CellEditorSupport;
import t3.utils.viewers.ValueUpdater;

class ColumnEditingSupport implements CellEditorSupport {

	private final Object         lock;
	private final ValueUpdater valueUpdater;
	final ColumnMappingPage owner;


	ColumnEditingSupport(ColumnMappingPage controller, ValueUpdater update) {

		owner = controller;
		valueUpdater = update;
		// A private monitor that is handed to runExclusively around the error dialog.
		lock = new Object();
	}


	public CellEditor createEditor(ConfigRow element, Composite parent) {
		return new TextCellEditor(parent);
	}


	public boolean isEditable(ConfigRow element) {
		return element.isNameEditable();
	}


	public Object readValue(ConfigRow element) {
		return element.getFieldName();
	}

	public void applyValue(ConfigRow element, Object value) {

		if(value instanceof String) {

			final ValidationResult result = DocumentValues.validateFieldName((String) value);

			// Names that contain a dot are accepted too; any other result leaves the row unchanged
			// and only shows the result message.
			if(result.equals(ValidationResult.IS_VALID) || result.equals(ValidationResult.CONTAINS_DOT)) {
				element.setFieldName((String) value);
				owner.renameField(element.getSourceField(), element.getFieldName());
			}
			else {
				SwtUtils.runExclusively(lock, (Runnable) () -> MessageDialogs.showInfoMessage(owner.getShell(), "Invalid field currentTaskName", result.getMessage()));
			}
		}
		// Runs for every value, accepted or not, so the row and the page are refreshed after each
		// edit.
		valueUpdater.update(element);
		owner.refreshTable();
		owner.updateState();
	}


	@Override
	public void setValue(Object element, Object value) {
		applyValue((ConfigRow) element, value);
	}


	@Override
	public Object getValue(Object element) {
		return readValue((ConfigRow) element);
	}


	@Override
	public boolean canEdit(Object element) {
		return isEditable((ConfigRow) element);
	}


	@Override
	public CellEditor createCellEditor(Object element, Composite parent) {
		return createEditor((ConfigRow) element, parent);
	}

}
