/*
 * The overview page of a migration to SQL. It reads everything from the shared EditorContext,
 * whose config gives the target, format and units, and it hands its table viewer back to the
 * context. A four-column grid holds a target row, a button row and the units table, and the
 * buttons, combo and column editor use listener classes built with this page and the context.
 * Removing units and changes to the target settings both end in refreshEditor, which redraws the
 * page from the config.
 */
package t3.eldanex.gui.editors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.sqlexport.ConstraintHolder;
import t3.utils.sqlexport.ExportSettings;
import t3.veltavio.SqlFormat;
import t3.veltavio.config.SqlConnection;
import t3.veltavio.config.SqlConnectionStore;
import task.model.MigrateToSqlJob;

/**
 * The overview page of a migration to SQL: its target and SQL format, and the collections it
 * migrates with the tables each exports, how documents become tables and what happens to existing
 * tables. A double click opens a collection's mapping editor.
 */
class TableEditorPage extends Composite implements RefreshablePanel
{
	/** The units list and what edits it. */
	static final class Editor
	{
		/**
		 * Shows the units; the selection helpers below work on this viewer.
		 */
		final TableViewer viewer;
		final MigrateToSqlJob connection;
		private final EditorContext context;
		/**
		 * Once set to true, every later updateState marks the tab dirty again; setting false never
		 * unmarks the tab.
		 */
		private boolean dirty;

		Editor(TableViewer viewer, MigrateToSqlJob connection, EditorContext context)
		{
			this.viewer = viewer;
			this.connection = connection;
			this.context = context;
		}

		/** The state after an edit: the tab is told about unsaved changes. */
		void updateState()
		{
			if (dirty)
			{
				context.markDirty();
			}
			// Runs after every edit, whether or not the dirty flag is set.
			context.refreshColumns();
		}

		void clearSelection()
		{
			viewer.setSelection(null);
		}

		void setDirty(boolean dirty)
		{
			this.dirty = dirty;
			if (dirty)
			{
				context.markDirty();
			}
		}

		List<ConstraintHolder> getSelectedUnits()
		{
			List<ConstraintHolder> units = new ArrayList<>();
			// The cast relies on the viewer's input, the config's column mappings, holding only
			// ConstraintHolder elements.
			for (Object element : ((IStructuredSelection) viewer.getSelection()).toList())
			{
				units.add((ConstraintHolder) element);
			}
			return units;
		}
	}

	final EditorContext context;
	/**
	 * The combo's items are added in this list's order, so a format's index here is also its combo
	 * index.
	 */
	final List<SqlFormat> formats = Arrays.asList(SqlFormat.values());
	final Combo formatCombo;
	final Editor editor;
	private final Label targetLabel;

	TableEditorPage(Composite parent, EditorContext context, Runnable addCollections)
	{
		super(parent, SWT.NONE);
		this.context = context;
		// Four columns: "Target:", the target text that takes spare width, the change button and
		// the format combo; later rows span all four.
		setLayout(new GridLayout(4, false));

		new Label(this, SWT.NONE).setText("Target:");
		targetLabel = new Label(this, SWT.NONE);
		targetLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button targetButton = new Button(this, SWT.PUSH);
		targetButton.setText("Change target...");
		targetButton.addSelectionListener(new ExportSelectionListener(this, context));
		formatCombo = new Combo(this, SWT.READ_ONLY);
		for (SqlFormat format : formats)
		{
			formatCombo.add(format.getDescription());
		}
		formatCombo.addSelectionListener(new FormatChoiceListener(this, context));

		Composite buttons = new Composite(this, SWT.NONE);
		buttons.setLayout(new GridLayout(6, false));
		// Six columns, one per button, in a row spanning the page.
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		button(buttons, "Add collections...").addListener(SWT.Selection, e -> addCollections.run());
		Button remove = button(buttons, "Remove");
		Button open = button(buttons, "Edit mapping");
		button(buttons, "Refresh").addSelectionListener(new RefreshSelectionListener(this));
		button(buttons, "Reload samples").addSelectionListener(new ReloadSelectionListener(context));
		button(buttons, "Run all").addSelectionListener(new ActionSelectionListener(this, context));

		TableViewer viewer = new TableViewer(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI | SWT.V_SCROLL);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		viewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		// The Editor gets the config itself, and the context keeps a reference to the same viewer.
		editor = new Editor(viewer, context.config, context);
		context.tableViewer = viewer;
		column(viewer, "Collection", 220, new DimmingLabelProvider(this)
		{
			@Override
			public String getText(Object element)
			{
				return ((ConstraintHolder) element).getName();
			}
		});
		column(viewer, "Exports", 260, new ExportedTableLabelProvider(this, context));
		column(viewer, "Mapping", 300, new DescriptionLabelProvider(this, context));
		TableViewerColumn dropColumn = column(viewer, "Existing tables", 260, new DimmingLabelProvider(this)
		{
			@Override
			public String getText(Object element)
			{
				return ((ConstraintHolder) element).getConstraint().getDropBehavior().getDescription();
			}
		});
		// The column's cell editor; the listener it gets handles the chosen drop behavior.
		DropOptionEditor dropEditor = new DropOptionEditor(this, viewer, context);
		dropEditor.setSelectionListener(new DropOptionListener(this, context));
		dropColumn.setEditingSupport(dropEditor);
		// Double click and Edit mapping do the same thing: they open each selected unit in turn.
		viewer.addDoubleClickListener(e -> editor.getSelectedUnits().forEach(context::openUnit));
		open.addListener(SWT.Selection, e -> editor.getSelectedUnits().forEach(context::openUnit));
		remove.addListener(SWT.Selection, e -> {
			for (ConstraintHolder unit : editor.getSelectedUnits())
			{
				// An open editor of the unit is taken out of the context's map and closed before
				// the unit leaves the config.
				ColumnEditor unitEditor = context.columnEditors.remove(unit);
				if (unitEditor != null && !unitEditor.isDisposed())
				{
					unitEditor.close();
				}
				context.config.removeUnit(unit);
			}
			// Set once for the whole removal, even when nothing was selected.
			editor.setDirty(true);
			refreshEditor();
		});
		java.util.function.Consumer<t3.utils.sqlexport.ExportSetting> settingsListener = setting -> refreshEditor();
		// The listener redraws the page on any target setting change and is removed on disposal,
		// so the target doesn't keep calling a disposed page.
		context.config.getTarget().addChangeListener(settingsListener);
		addDisposeListener(e -> context.config.getTarget().removeChangeListener(settingsListener));
		// First fill, so the page shows the config before any change.
		refreshEditor();
	}

	private static Button button(Composite parent, String text)
	{
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		return button;
	}

	private static TableViewerColumn column(TableViewer viewer, String title, int width, ColumnLabelProvider provider)
	{
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.LEFT);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.setLabelProvider(provider);
		return column;
	}

	/** Shows the migration's target, format and units again. */
	void refreshEditor()
	{
		// Returns quietly after disposal, when the labels and viewer can no longer be set.
		if (isDisposed())
		{
			return;
		}
		ExportSettings target = context.config.getTarget();
		String where;
		if (target.isExportToServer())
		{
			// For a server target, a connection named Main with database sales reads "SQL database
			// Main / sales". An id that finds no connection gives "(no connection chosen)", and a
			// null database name adds nothing.
			SqlConnection connection = SqlConnectionStore.getInstance().find(target.getTargetConnectionId());
			where = "SQL database " + (connection == null ? "(no connection chosen)" : connection.getName())
				+ (target.getTargetDatabaseName() == null ? "" : " / " + target.getTargetDatabaseName());
		}
		else
		{
			where = "script files in " + target.getTargetDirectory();
		}
		targetLabel.setText(where);
		// A format missing from the list gives -1, which the combo ignores as out of range,
		// leaving the previous selection.
		formatCombo.select(formats.indexOf(context.config.getFormat()));
		// Sets a fresh array of the config's units as input, which redraws every row.
		editor.viewer.setInput(context.config.getColumnMappings().toArray());
		layout(true, true);
	}

	@Override
	public void refresh()
	{
		// Lets the page serve as a RefreshablePanel.
		refreshEditor();
	}
}
