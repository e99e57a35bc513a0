/*
 * Wraps a single-column table viewer in a composite whose TableColumnLayout gives that column the
 * full width, and lets a caller supply the labels through a wrapping provider that is handed this
 * composite.
 */
package t3.eldanex.gui.editors;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;

/**
 * A one-column list (a table viewer filling the composite) whose column grows with its widest
 * entry.
 */
class KeyBindings extends Composite
{
	/**
	 * Package-visible, as is column; the wrapping label provider is handed this composite and so
	 * can reach both.
	 */
	final TableColumnLayout columnLayout = new TableColumnLayout();
	final TableColumn column;
	private final TableViewer viewer;
	private final TableViewerColumn viewerColumn;

	KeyBindings(Composite parent, int style)
	{
		super(parent, SWT.NONE);
		setLayout(columnLayout);
		// The caller's style goes to the viewer, not the composite; full-row single selection and
		// a vertical scroll bar are always added.
		viewer = new TableViewer(this, style | SWT.FULL_SELECTION | SWT.SINGLE | SWT.V_SCROLL);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewerColumn = new TableViewerColumn(viewer, SWT.LEFT);
		column = viewerColumn.getColumn();
		// Weight 100 with a minimum of 100 pixels, resizable; as the only column it takes all the
		// width the layout has.
		columnLayout.setColumnData(column, new ColumnWeightData(100, 100, true));
	}

	TableViewer getViewer()
	{
		return viewer;
	}

	/** Shows the entries with the provider's text and image; the column is sized to them. */
	void setLabelProvider(ColumnLabelProvider provider)
	{
		viewerColumn.setLabelProvider(new ResizingLabelProvider(this, provider));
	}
}
