/*
 * SWT composite holding a single label. As a Persistable it is rebuilt through the package-private
 * constructor, which takes the parent from the component params and ignores the saved state, since
 * there is nothing to restore.
 */
package app.utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;

/**
 * Value input of a query builder row whose operator takes no value: it shows a note in place of an
 * editor, holds no value and saves itself as a {@link ShellOwnership} ("NoValueInput") state.
 */
public class EditorContext extends Composite implements Persistable
{
	private final Label note;

	public EditorContext(Composite parent)
	{
		super(parent, SWT.NONE);
		setLayout(GridLayoutBuilder.create().numColumns(1).margins(0, 0).build());
		note = new Label(this, SWT.NONE);
		note.setText("(no value)");
		note.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
	}

	/**
	 * Deserialization constructor
	 */
	EditorContext(ShellOwnership state, ComponentParams params)
	{
		this((Composite)params.get("parent"));
	}

	/** An operator without a value has none. */
	public Object getValue()
	{
		return null;
	}

	@Override
	public void setBackground(org.eclipse.swt.graphics.Color color)
	{
		// The note label gets the same colour, so it doesn't keep a background of its own against
		// the row's.
		super.setBackground(color);
		note.setBackground(color);
	}

	@Override
	public TabDescriptorBase saveState()
	{
		// Built with no arguments, since the input has no value to save.
		return new ShellOwnership();
	}
}
