/*
 * Base of the constraint editors: subclasses build label and field rows with addControl and
 * addField, fill them in loadConstraint and write them back in saveConstraint. setConstraint must
 * come first, and until then edits and save do nothing. Field listeners call onNameChanged, so
 * each edit reaches the constraint at once, while save also persists it.
 */
package t3.eldanex.gui.editors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import t3.utils.sqlexport.mongomappings.ConstraintSpec;

/**
 * A panel that edits a constraint of a mapping (e.g. a foreign key): a description on top, then
 * label and field rows. Edits are written to the constraint as they are made.
 */
abstract class OptionsPanelBase extends Composite
{
	private ConstraintSpec constraint;
	private boolean loading;

	OptionsPanelBase(Composite parent, String description)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(2, false));
		Label text = new Label(this, SWT.WRAP);
		text.setText(description);
		GridData data = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		// Gives the wrapping label a preferred width, so long text breaks into lines.
		data.widthHint = 360;
		text.setLayoutData(data);
	}

	/** Adds a control of the left column (a label). */
	protected Control addControl(Control control)
	{
		control.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		return control;
	}

	/** Adds a field that takes the rest of the row. */
	protected Control addField(Control control)
	{
		control.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return control;
	}

	/** Shows the constraint's values. */
	void setConstraint(ConstraintSpec constraint)
	{
		this.constraint = constraint;
		// Filling fields can fire their change listeners; the flag keeps those calls from writing
		// half-loaded values back, and finally clears it even if loading throws.
		loading = true;
		try
		{
			loadConstraint(constraint);
		}
		finally
		{
			loading = false;
		}
	}

	/** A field was edited: the value goes to the constraint (not while the fields are being filled). */
	protected void onNameChanged()
	{
		if (!loading && constraint != null)
		{
			saveConstraint(constraint);
		}
	}

	/** Writes the fields to the constraint and saves it. */
	void save()
	{
		if (constraint != null)
		{
			saveConstraint(constraint);
			constraint.save();
		}
	}

	protected abstract void loadConstraint(ConstraintSpec constraint);

	protected abstract void saveConstraint(ConstraintSpec constraint);
}
