/*
 * A read-only combo cell editor that, each time it is activated, listens for list selections to
 * apply the value and pops the drop-down list open. It handles both the native Combo and the
 * custom CCombo control.
 */
package t3.utils.export.importer;

import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

class ConnectionComboCellEditor extends ComboBoxViewerCellEditor {
	ConnectionComboCellEditor(Composite parent) {
		super(parent, SWT.READ_ONLY);
	}

	@Override
	public void activate() {
		super.activate();
		final EditorApplyListener editorApplier = new EditorApplyListener(this);

		// Ensure the Combo is open
		Runnable openCombo = () -> {};
		// openCombo stays a no-op when the control is neither a Combo nor a CCombo, so the
		// asyncExec call below still gets a valid Runnable.
		if(getControl() instanceof Combo) {
			var combo = (Combo) getControl();
			combo.addSelectionListener(editorApplier);
			// Run later through asyncExec, so the list opens only after the current activation has
			// finished.
			openCombo = () -> combo.setListVisible(true);
		} else if(getControl() instanceof CCombo) {
			var combo = (CCombo) getControl();
			combo.addSelectionListener(editorApplier);
			openCombo = () -> combo.setListVisible(true);
		}

		// Open the combo asynchronously
		Display.getCurrent().asyncExec(openCombo);
	}

	/**
	 * Made reachable from the editor's apply listener in this package.
	 */
	@Override
	protected void fireApplyEditorValue() {
		super.fireApplyEditorValue();
	}
}
