/*
 * Turns the selection of a MappingTree into edits of its mapping nodes. The can methods test the
 * same conditions that the edit methods test again, so a menu or button can enable itself from
 * them and a stale call does nothing. Each edit goes through changed, which notifies the tree's
 * TableMapping, refreshes the viewer and expands it, and then the affected node is selected again.
 */
package t3.eldanex.gui.editors;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.window.Window;

import t3.utils.sqlexport.model.ExportFieldList;
import t3.utils.sqlexport.model.FieldPath;
import t3.utils.sqlexport.mongomappings.ParentMapping;
import t3.utils.sqlexport.mongomappings.SqlSource;
import t3.utils.sqlexport.mongomappings.TableMapping;

/**
 * The edits of a mapping tree's selection: add a column as child or sibling, remove, edit,
 * include or exclude, and move up or down. Each edit rebuilds the mapping's tables and tells its
 * listeners.
 */
class MappingActions
{
	private final MappingTree tree;

	MappingActions(MappingTree tree)
	{
		this.tree = tree;
	}

	private List<SqlSource> selection()
	{
		return tree.getSelectedSources();
	}

	/**
	 * Null unless exactly one node is selected, so a multi-selection disables the single-node
	 * edits.
	 */
	private SqlSource single()
	{
		List<SqlSource> selected = selection();
		return selected.size() == 1 ? selected.get(0) : null;
	}

	boolean canAddChild()
	{
		return single() instanceof ParentMapping;
	}

	boolean canAddSibling()
	{
		SqlSource source = single();
		return source != null && source.getParent() != null;
	}

	boolean canRemove()
	{
		List<SqlSource> selected = selection();
		// Every selected node needs a parent, so the root node can never be removed.
		return !selected.isEmpty() && selected.stream().allMatch(source -> source.getParent() != null);
	}

	boolean canEdit()
	{
		return single() != null;
	}

	boolean canMoveUp()
	{
		SqlSource source = single();
		return source != null && source.getParent() != null && source.getParent().getChildren().indexOf(source) > 0;
	}

	boolean canMoveDown()
	{
		SqlSource source = single();
		if (source == null || source.getParent() == null)
		{
			return false;
		}
		List<SqlSource> siblings = source.getParent().getChildren();
		return siblings.indexOf(source) < siblings.size() - 1;
	}

	/** True when something is selected and all of it is included. */
	boolean isIncluded()
	{
		List<SqlSource> selected = selection();
		return !selected.isEmpty() && selected.stream().allMatch(SqlSource::isIncluded);
	}

	boolean canToggle()
	{
		return !selection().isEmpty();
	}

	void addChild()
	{
		if (single() instanceof ParentMapping parent)
		{
			// The index equals the child count, so the new column goes last.
			addColumn(parent, parent.getChildren().size());
		}
	}

	void addSibling()
	{
		SqlSource source = single();
		if (source != null && source.getParent() != null)
		{
			ParentMapping parent = source.getParent();
			// Inserts right after the selected node: a node at index 2 gets its new sibling at
			// index 3.
			addColumn(parent, parent.getChildren().indexOf(source) + 1);
		}
	}

	private void addColumn(ParentMapping parent, int index)
	{
		// The dialog offers only fields of the parent's sampled documents that no child maps yet;
		// with no schema for the parent the list is empty and the field must be typed.
		MappingEditDialog dialog = new MappingEditDialog(tree.getShell(), null, unmappedFields(parent));
		if (dialog.open() != Window.OK)
		{
			return;
		}
		SqlSource column = dialog.createColumn();
		parent.insertChild(index, column);
		changed(column);
		tree.select(column);
	}

	/** The fields of the parent's documents (as sampled) that have no mapping yet. */
	private List<String> unmappedFields(ParentMapping parent)
	{
		List<String> names = new ArrayList<>();
		FieldPath node = schemaNode(parent);
		if (node != null && node.getType() instanceof ExportFieldList fields)
		{
			for (FieldPath field : fields)
			{
				if (parent.findChild(field.getName()) == null)
				{
					names.add(field.getName());
				}
			}
		}
		return names;
	}

	private FieldPath schemaNode(ParentMapping parent)
	{
		TableMapping mapping = tree.getMapping();
		if (mapping == null)
		{
			return null;
		}
		FieldPath node = mapping.getTable();
		String path = parent.getPath();
		if (path.isEmpty())
		{
			return node;
		}
		// Walks the sampled schema down the dotted path: for a.b it finds a among the table's
		// fields, then b among a's fields; any step that is not a field list or has no such field
		// gives null.
		for (String part : path.split("\\."))
		{
			if (!(node.getType() instanceof ExportFieldList fields) || (node = fields.find(part)) == null)
			{
				return null;
			}
		}
		return node;
	}

	void remove()
	{
		List<SqlSource> selected = selection();
		if (!canRemove())
		{
			return;
		}
		// Captured before removal; the refresh and the new selection use the first node's parent
		// even when the selection spans several parents.
		ParentMapping parent = selected.get(0).getParent();
		for (SqlSource source : selected)
		{
			source.getParent().removeChild(source);
		}
		changed(parent);
		tree.select(parent);
	}

	void edit()
	{
		SqlSource source = single();
		if (source == null)
		{
			return;
		}
		MappingEditDialog dialog = new MappingEditDialog(tree.getShell(), source, List.of());
		if (dialog.open() == Window.OK)
		{
			dialog.apply();
			changed(source);
		}
	}

	void toggle()
	{
		// Only an all-included selection is excluded, and a mixed one is included: with two nodes,
		// one excluded, isIncluded is false, so both become included.
		boolean include = !isIncluded();
		List<SqlSource> selected = selection();
		for (SqlSource source : selected)
		{
			source.setIncluded(include);
		}
		if (!selected.isEmpty())
		{
			changed(selected.get(0));
		}
	}

	void moveUp()
	{
		move(-1);
	}

	void moveDown()
	{
		move(1);
	}

	private void move(int step)
	{
		SqlSource source = single();
		if (source == null || source.getParent() == null)
		{
			return;
		}
		List<SqlSource> siblings = source.getParent().getChildren();
		int index = siblings.indexOf(source);
		int target = index + step;
		// E.g. siblings a, b, c and moving b down: index 1, target 2; removing b leaves a, c and
		// inserting at 2 gives a, c, b.
		if (target < 0 || target >= siblings.size())
		{
			return;
		}
		siblings.remove(index);
		siblings.add(target, source);
		changed(source);
		tree.select(source);
	}

	private void changed(SqlSource source)
	{
		TableMapping mapping = tree.getMapping();
		if (mapping != null)
		{
			mapping.fireChanged(source);
		}
		// Refresh and expansion happen even when there is no mapping to notify.
		tree.getViewer().refresh();
		tree.expandAll();
	}
}
