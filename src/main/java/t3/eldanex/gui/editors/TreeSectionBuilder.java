/*
 * Lays out a section as a single column: a wrapping description label with a 360-pixel width hint,
 * then the subclass's content. createContent runs inside this constructor, before subclass field
 * initializers, so it must not rely on them. refresh calls updateContent and then lays out all
 * descendants again, so changed sizes show.
 */
package t3.eldanex.gui.editors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A section of the mapping editor dialog: a description and content the subclass adds and keeps
 * up to date.
 */
abstract class TreeSectionBuilder extends Composite
{
	TreeSectionBuilder(Composite parent, String description)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(1, false));
		Label text = new Label(this, SWT.WRAP);
		text.setText(description);
		GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
		data.widthHint = 360;
		text.setLayoutData(data);
		createContent();
	}

	/** Shows the current values in the section. */
	void refresh()
	{
		updateContent();
		layout(true, true);
	}

	protected abstract void createContent();

	protected abstract void updateContent();
}
