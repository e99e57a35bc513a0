/*
 * Composite that arranges its children in a two-column grid with no margins or spacing and a
 * padding of 3 in the builder's third position, grabbing horizontal space only.
 */
package app.utils;

import org.eclipse.swt.widgets.Composite;

import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

public class SectionPanel extends Composite
{
	public SectionPanel(Composite parent, int style)
	{
		super(parent, style);
		setLayout(GridLayoutBuilder.createDefault().margins(0, 0).spacing(0, 0).numColumns(2).padding(0, 0, 3, 0).build());
		setLayoutData(GridDataBuilder.createDefault().grab(true, false).build());
	}
}
