/*
 * Builds the two kinds of page a migration tab shows: the overview, kept in an instance so the tab
 * can fetch its control and refresh it, and a unit's mapping editor, returned directly as a
 * composite.
 */
package t3.eldanex.gui.editors;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import t3.utils.sqlexport.ConstraintHolder;

/**
 * Makes the pages of a migration to SQL tab: the overview of the migration and the editor of one
 * of its collections.
 */
public final class MigrationPages
{
	private final TableEditorPage page;

	private MigrationPages(TableEditorPage page)
	{
		this.page = page;
	}

	/** The overview page; addCollections adds units to the migration. */
	public static MigrationPages createOverview(Composite parent, EditorContext context, Runnable addCollections)
	{
		return new MigrationPages(new TableEditorPage(parent, context, addCollections));
	}

	/** The mapping editor of the unit. */
	public static Composite createUnitEditor(Composite parent, EditorContext context, ConstraintHolder unit)
	{
		// Runs before the editor is built, so the unit has a mapping for the editor to show.
		context.ensureMapping(unit);
		return new ColumnEditor(parent, context, unit);
	}

	public Control getControl()
	{
		return page;
	}

	/** Shows the migration's target and units again. */
	public void refresh()
	{
		page.refreshEditor();
	}
}
