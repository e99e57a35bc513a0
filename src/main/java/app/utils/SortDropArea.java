/*
 * Drop zone for sort fields: a white composite with a dashed border that holds a fields label, an
 * add icon, a hint text and a spacer in a four-column row. Each label gets its own mouse listener
 * bound to this area and the sort container. Dropped text is handed to a SortDropListener for the
 * same container. setColors recolors the four labels together.
 */
package app.utils;

import t3.eldanex.mongodb.querybuilder.SortDropListener;
import t3.eldanex.mongodb.querybuilder.SortContainer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

public class SortDropArea extends SortComposite
{
	protected final Label fieldsLabel;
	protected final Label addLabel;
	protected final Label hintLabel;
	protected final Label spacerLabel;

	public SortDropArea(Composite parent, SortContainer sortContainer)
	{
		super(parent, SWT.NONE, sortContainer);
		setLayout(GridLayoutBuilder.create().numColumns(4).makeColumnsEqualWidth(false).spacing(5, 5).margins(5, 5).build());
		setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
		// The border is redrawn on every paint as a 2-pixel dashed dark-gray rectangle from the
		// origin to the area's current width and height, so it follows resizes.
		addPaintListener(e ->
		{
			Rectangle bounds = getBounds();
			e.gc.setAntialias(SWT.ON);
			e.gc.setLineStyle(SWT.LINE_DASH);
			e.gc.setLineWidth(2);
			e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
			e.gc.drawRectangle(0, 0, bounds.width, bounds.height);
		});

		// Fields label
		fieldsLabel = new Label(this, SWT.NONE);
		fieldsLabel.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
		fieldsLabel.addMouseListener(new AddFieldDoubleClickListener(this, sortContainer));
		// Each label copies the composite's white background when it is created, so the labels
		// blend into the area instead of showing their own background.
		fieldsLabel.setBackground(getBackground());

		// Add icon
		addLabel = new Label(this, SWT.NONE);
		addLabel.setImage(IconRegistry.getImage(IconKey.Add));
		addLabel.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).build());
		addLabel.addMouseListener(new AddIconClickListener(this, sortContainer));
		addLabel.setBackground(getBackground());

		// Add field hint label
		hintLabel = new Label(this, SWT.NONE);
		hintLabel.setText("Drag and drop fields here or double-click");
		hintLabel.setBackground(getBackground());
		hintLabel.setLayoutData(GridDataBuilder.create().align(SWT.CENTER, SWT.CENTER).build());
		// Double-clicking the hint, like double-clicking the fields label, calls addField with an
		// empty string on the sort container.
		hintLabel.addMouseListener(new HintDoubleClickListener(this, sortContainer));

		// Spacer
		spacerLabel = new Label(this, SWT.NONE);
		spacerLabel.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
		spacerLabel.setBackground(getBackground());
		spacerLabel.addMouseListener(new SpacerClickListener(this, sortContainer));
		// Only plain text transfers are accepted, with copy, move or default operations; what
		// happens to the dropped text is left to SortDropListener.
		DropTarget dropTarget = new DropTarget(this, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT);
		dropTarget.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		dropTarget.addDropListener(new SortDropListener(this, sortContainer));
	}

	/**
	 * Only the four labels are recolored; the composite keeps the white background set in the
	 * constructor, and the border keeps its dark-gray color.
	 */
	public final void setColors(Color background, Color foreground)
	{
		fieldsLabel.setBackground(background);
		addLabel.setBackground(background);
		hintLabel.setBackground(background);
		spacerLabel.setBackground(background);

		fieldsLabel.setForeground(foreground);
		addLabel.setForeground(foreground);
		hintLabel.setForeground(foreground);
		spacerLabel.setForeground(foreground);
	}
}
