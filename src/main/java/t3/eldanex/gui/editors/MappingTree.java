/*
 * Presents one TableMapping as a three-column tree: the input is an array holding the mapping,
 * Content turns it into the mapping's root node and walks ParentMapping children, and Labels fills
 * the field, mapped-name and description columns. The mapping kept in the field is what
 * MappingActions reads through getMapping, and Labels read it for the root's title. The selection
 * helpers convert the viewer's selection to mapping nodes and back.
 */
package t3.eldanex.gui.editors;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.sqlexport.mongomappings.ColumnMapping;
import t3.utils.sqlexport.mongomappings.ParentMapping;
import t3.utils.sqlexport.mongomappings.SqlSource;
import t3.utils.sqlexport.mongomappings.TableMapping;

/**
 * The mapping tree of a migration unit: the collection's table, its columns, embedded documents
 * and arrays with what each becomes. Excluded nodes are greyed.
 */
class MappingTree extends Composite
{
	private final TreeViewer viewer;
	/**
	 * Set by showMapping, even when the tree is already disposed.
	 */
	private TableMapping mapping;

	MappingTree(Composite parent, int style)
	{
		super(parent, style);
		setLayout(new FillLayout());
		// Multi-selection is on, so getSelectedSources can return several nodes for removal and
		// toggling.
		viewer = new TreeViewer(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		viewer.getTree().setHeaderVisible(true);
		viewer.getTree().setLinesVisible(true);
		viewer.setContentProvider(new Content());
		column("Field", 220, new Labels(0));
		column("Mapped to", 200, new Labels(1));
		column("Type", 220, new Labels(2));
	}

	private void column(String title, int width, ColumnLabelProvider provider)
	{
		TreeViewerColumn column = new TreeViewerColumn(viewer, SWT.LEFT);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.setLabelProvider(provider);
	}

	TreeViewer getViewer()
	{
		return viewer;
	}

	TableMapping getMapping()
	{
		return mapping;
	}

	/** Shows the mapping; null clears the tree. */
	void showMapping(TableMapping tableMapping)
	{
		this.mapping = tableMapping;
		if (viewer.getTree().isDisposed())
		{
			return;
		}
		// Wrapped in an array because getElements expects TableMapping[]; an empty array shows
		// nothing.
		viewer.setInput(tableMapping == null ? new TableMapping[0] : new TableMapping[] {tableMapping});
	}

	/** Refreshes the nodes of the mapping. */
	void refreshMapping(TableMapping tableMapping)
	{
		if (tableMapping != null)
		{
			// Starts at the root node and updates labels too, so renamed or re-typed nodes show
			// their new text.
			viewer.refresh(tableMapping.getRootSource(), true);
		}
	}

	void expandAll()
	{
		if (!viewer.getTree().isDisposed())
		{
			viewer.expandAll();
		}
	}

	/** The first selected node; null when none is. */
	SqlSource getSelectedSource()
	{
		List<SqlSource> selected = getSelectedSources();
		return selected.isEmpty() ? null : selected.get(0);
	}

	List<SqlSource> getSelectedSources()
	{
		List<SqlSource> selected = new ArrayList<>();
		// Elements that are not SqlSource are dropped; the rest keep the order of the viewer's
		// selection.
		for (Object element : ((IStructuredSelection) viewer.getSelection()).toList())
		{
			if (element instanceof SqlSource source)
			{
				selected.add(source);
			}
		}
		return selected;
	}

	void select(SqlSource source)
	{
		if (source != null)
		{
			// The second argument reveals the node, expanding and scrolling as needed.
			viewer.setSelection(new StructuredSelection(source), true);
		}
	}

	@Override
	public boolean setFocus()
	{
		return viewer.getTree().setFocus();
	}

	/**
	 * Stateless, so it is static; only ParentMapping nodes have children.
	 */
	private static final class Content implements ITreeContentProvider
	{
		@Override
		public Object[] getElements(Object input)
		{
			List<Object> roots = new ArrayList<>();
			if (input instanceof TableMapping[] mappings)
			{
				for (TableMapping mapping : mappings)
				{
					roots.add(mapping.getRootSource());
				}
			}
			return roots.toArray();
		}

		@Override
		public Object[] getChildren(Object parent)
		{
			return parent instanceof ParentMapping node ? node.getChildren().toArray() : new Object[0];
		}

		@Override
		public Object getParent(Object element)
		{
			return element instanceof SqlSource source ? source.getParent() : null;
		}

		@Override
		public boolean hasChildren(Object element)
		{
			return element instanceof ParentMapping node && !node.getChildren().isEmpty();
		}
	}

	/**
	 * An inner class because it reads the tree's mapping and viewer; column 0 is the field, 1 the
	 * mapped name, any other the description.
	 */
	private final class Labels extends ColumnLabelProvider
	{
		private final int column;

		Labels(int column)
		{
			this.column = column;
		}

		@Override
		public String getText(Object element)
		{
			SqlSource source = (SqlSource) element;
			return switch (column)
			{
				// The root node has no parent and is titled by the mapping's name, e.g. orders
				// gives "orders (collection)"; with no mapping only " (collection)" is shown.
				case 0 -> source.getParent() == null ? (mapping == null ? "" : mapping.getName()) + " (collection)" : source.getFieldName();
				case 1 -> source.getName();
				default -> source.describe();
			};
		}

		@Override
		public Image getImage(Object element)
		{
			if (column != 0)
			{
				return null;
			}
			if (element instanceof ParentMapping node)
			{
				return IconRegistry.getImage(node.isTable() ? IconKey.TableCell : IconKey.Document);
			}
			// Icons appear in the first column only: tables, other parent nodes and columns each
			// get their own.
			return element instanceof ColumnMapping ? IconRegistry.getImage(IconKey.TableColumn) : null;
		}

		@Override
		public Color getForeground(Object element)
		{
			SqlSource source = (SqlSource) element;
			// Null keeps the default colour; nodes that are not effectively included are drawn
			// grey.
			return source.isEffectivelyIncluded() ? null : viewer.getTree().getDisplay().getSystemColor(SWT.COLOR_GRAY);
		}
	}
}
