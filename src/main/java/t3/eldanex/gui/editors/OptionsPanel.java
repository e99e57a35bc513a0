/*
 * A check-box panel that starts from the flattening and arrays flags of the options it is given
 * and writes the boxes back through applyTo. Each box reports clicks to a FlagSelectionListener
 * built with this panel.
 */
package t3.eldanex.gui.editors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import t3.utils.sqlexport.mongomappings.MappingOptions;

/**
 * The defaults of new mappings of a migration as check boxes; modified is set once one is
 * clicked.
 */
class OptionsPanel extends Composite
{
	/**
	 * No code in this class sets it.
	 */
	boolean modified;
	private final Button flattenButton;
	private final Button arraysButton;

	OptionsPanel(Composite parent, MappingOptions options)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(1, false));
		flattenButton = flag("Embedded documents become columns of the parent table", options.isFlattenDocuments());
		arraysButton = flag("Arrays become tables (otherwise JSON text columns)", options.isArraysAsTables());
	}

	private Button flag(String text, boolean selected)
	{
		Button button = new Button(this, SWT.CHECK);
		button.setText(text);
		button.setSelection(selected);
		button.addSelectionListener(new FlagSelectionListener(this));
		return button;
	}

	/** Writes the check boxes to the options. */
	void applyTo(MappingOptions options)
	{
		// Only these two flags are written here.
		options.setFlattenDocuments(flattenButton.getSelection());
		options.setArraysAsTables(arraysButton.getSelection());
	}
}
