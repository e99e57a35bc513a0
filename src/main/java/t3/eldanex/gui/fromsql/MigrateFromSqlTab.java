/*
 * Edits a MigrateFromSqlJob in an SWT tab. create resolves the MongoDB target connection, builds
 * the widgets from the job and connects the saved SQL source asynchronously. connect opens an
 * SqlClient, readTables fills rows from JDBC metadata, and showTables merges those rows with the
 * job's table entries. updateJob writes the checked rows, collection names, database and insertion
 * mode back into working; validate and run both call it first. The tab owns the SqlClient: a new
 * connection closes the old one, and disposing the tab closes the current one.
 */
package t3.eldanex.gui.fromsql;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection;
import t3.eldanex.gui.editors.MigrationTab;
import t3.task.feature.FeatureGate;
import t3.utils.export.InsertionMode;
import t3.utils.export.importer.ConnectionMessages;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.swt.tabs.ClosableTab;
import t3.veltavio.client.SqlClient;
import t3.veltavio.config.SqlConnection;
import t3.veltavio.config.SqlConnectionStore;
import t3.veltavio.gui.SqlConnectionsDialog;
import task.model.MigrateFromSqlJob;

/**
 * The tab of a migration of SQL tables to MongoDB: the source SQL connection and its tables (each
 * checked table becomes the collection named next to it), the target database of the tab's MongoDB
 * connection and how existing documents are treated; run and saved as a task.
 */
public final class MigrateFromSqlTab extends MigrationTab<MigrateFromSqlJob>
{
	/** A table of the source database as the list shows it. */
	private static final class TableRow
	{
		/**
		 * catalog, schema and table come from JDBC metadata or from the job and may be null or
		 * empty; collection is the only field the list edits.
		 */
		final String catalog;
		final String schema;
		final String table;
		String collection;

		TableRow(String catalog, String schema, String table, String collection)
		{
			this.catalog = catalog;
			this.schema = schema;
			this.table = table;
			this.collection = collection;
		}

		/**
		 * Prefers the schema over the catalog. Schema "public" with table "users" gives
		 * "public.users"; catalog "shop" with a blank schema gives "shop.users"; neither gives
		 * "users".
		 */
		String qualifiedName()
		{
			String container = schema != null && !schema.isBlank() ? schema : catalog;
			return container == null || container.isBlank() ? table : container + "." + table;
		}

		boolean same(MigrateFromSqlJob.TableEntry entry)
		{
			// A null and an empty schema or catalog count as equal, since either may be reported;
			// the table name must match exactly, case included.
			return table.equals(entry.getTable()) && java.util.Objects.equals(emptyToNull(schema), emptyToNull(entry.getSchema()))
				&& java.util.Objects.equals(emptyToNull(catalog), emptyToNull(entry.getCatalog()));
		}
	}

	/**
	 * Every row listed, both from the database and from the job; readTables clears it and
	 * showTables adds missing job entries.
	 */
	private final List<TableRow> rows = new ArrayList<>();
	/**
	 * The open source session. It is null until connect succeeds and is closed when replaced or
	 * when the tab is disposed.
	 */
	private SqlClient client;
	private Label sourceLabel;
	private CheckboxTableViewer tableViewer;
	private Combo databaseCombo;
	private Combo modeCombo;

	private MigrateFromSqlTab(Composite parent, ClosableTab tab, MigrateFromSqlJob job, Connection target)
	{
		super(parent, tab, job, target, FeatureGate.MIGRATION_FROM_SQL);
		build();
		// Closes the source session when the tab is disposed, so it does not stay open.
		addDisposeListener(e -> {
			if (client != null)
			{
				client.close();
			}
		});
	}

	/**
	 * The tab of the migration, in the tab item; the saved SQL connection of the source (the job's
	 * when null) is connected at once.
	 */
	public static MigrateFromSqlTab create(Composite parent, ClosableTab tab, UUID sqlConnectionId, MigrateFromSqlJob job)
	{
		// A given connection id overrides the job's source before the tab is built, so the saved
		// lookup below uses it.
		if (sqlConnectionId != null)
		{
			job.getSourceInfo().setConnectionId(sqlConnectionId);
		}
		AppWindow window = AppWindow.getInstance();
		Connection target = null;
		if (window != null)
		{
			// The job's saved target wins; otherwise the window's selected connection is used.
			target = job.getTargetConnectionId() != null ? window.getMongoApp().resolveConnection(job.getTargetConnectionId(), false)
				: window.getMongoApp().getSelectedConnection(true);
		}
		if (target == null)
		{
			// the open connection of the job, else the only one open
			java.util.List<Connection> open = app.utils.connman.ConnectionManager.getInstance().listConnections();
			// Falls back to the open connection whose id matches the job's target, else the only
			// open connection, else null. With two or more connections open and no match, the tab
			// has no target.
			target = open.stream().filter(c -> c.getId().equals(job.getTargetConnectionId())).findFirst()
				.orElse(open.size() == 1 ? open.get(0) : null);
		}
		MigrateFromSqlTab view = new MigrateFromSqlTab(parent, tab, job, target);
		view.initialize();
		SqlConnection saved = SqlConnectionStore.getInstance().find(job.getSourceInfo().getConnectionId());
		if (saved != null)
		{
			// Deferred with asyncExec so the tab is returned first. The disposed check covers a
			// tab closed before the runnable runs.
			view.getDisplay().asyncExec(() -> {
				if (!view.isDisposed())
				{
					view.connect(saved);
				}
			});
		}
		return view;
	}

	private void build()
	{
		buildHeader("SQL to MongoDB Migration");

		Composite source = new Composite(this, SWT.NONE);
		source.setLayout(new GridLayout(3, false));
		source.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		new Label(source, SWT.NONE).setText("Source SQL database:");
		sourceLabel = new Label(source, SWT.NONE);
		sourceLabel.setText("(not connected)");
		sourceLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button connectButton = new Button(source, SWT.PUSH);
		connectButton.setText("Connect...");
		connectButton.addListener(SWT.Selection, e -> {
			SqlConnection chosen = SqlConnectionsDialog.choose(getShell());
			if (chosen != null)
			{
				connect(chosen);
			}
		});

		tableViewer = CheckboxTableViewer.newCheckList(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
		tableViewer.getTable().setHeaderVisible(true);
		tableViewer.getTable().setLinesVisible(true);
		tableViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		tableViewer.setContentProvider(ArrayContentProvider.getInstance());
		TableViewerColumn tableColumn = new TableViewerColumn(tableViewer, SWT.LEFT);
		tableColumn.getColumn().setText("Table");
		tableColumn.getColumn().setWidth(260);
		tableColumn.setLabelProvider(new ColumnLabelProvider()
		{
			@Override
			public String getText(Object element)
			{
				return ((TableRow) element).qualifiedName();
			}
		});
		TableViewerColumn collectionColumn = new TableViewerColumn(tableViewer, SWT.LEFT);
		collectionColumn.getColumn().setText("Collection");
		collectionColumn.getColumn().setWidth(260);
		collectionColumn.setLabelProvider(new ColumnLabelProvider()
		{
			@Override
			public String getText(Object element)
			{
				return ((TableRow) element).collection;
			}
		});
		// One text editor is shared by every row of the Collection column.
		CellEditor collectionEditor = new TextCellEditor(tableViewer.getTable());
		collectionColumn.setEditingSupport(new EditingSupport(tableViewer)
		{
			@Override
			protected CellEditor getCellEditor(Object element)
			{
				return collectionEditor;
			}

			@Override
			protected boolean canEdit(Object element)
			{
				return true;
			}

			@Override
			protected Object getValue(Object element)
			{
				return ((TableRow) element).collection;
			}

			@Override
			protected void setValue(Object element, Object value)
			{
				// Names are trimmed, and blank input is ignored, so the row keeps its previous
				// collection name.
				String name = String.valueOf(value).trim();
				if (!name.isEmpty())
				{
					((TableRow) element).collection = name;
					// update with null properties refreshes the whole row's labels.
					tableViewer.update(element, null);
					markDirty();
				}
			}
		});
		// Checking or unchecking a table only marks the tab dirty; the job's table list changes in
		// updateJob.
		tableViewer.addCheckStateListener(e -> markDirty());

		Composite target = new Composite(this, SWT.NONE);
		target.setLayout(new GridLayout(4, false));
		target.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		new Label(target, SWT.NONE).setText("Target database"
			+ (getConnection() == null ? " (no MongoDB connection open)" : " in " + getConnection().getDisplayName()) + ":");
		databaseCombo = new Combo(target, SWT.DROP_DOWN);
		GridData databaseData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		databaseData.widthHint = 200;
		databaseCombo.setLayoutData(databaseData);
		// Database names are listed only when a connection exists. A failure is logged and leaves
		// the list empty, but SWT.DROP_DOWN still accepts a typed name.
		if (getConnection() != null)
		{
			try
			{
				getConnection().getDatabaseNames().forEach(databaseCombo::add);
			}
			catch (RuntimeException e)
			{
				Logger.warn(e, "Could not list the databases of {}", getConnection().getDisplayName());
			}
		}
		databaseCombo.setText(working.getTargetDatabase() == null ? "" : working.getTargetDatabase());
		databaseCombo.addListener(SWT.Modify, e -> markDirty());
		new Label(target, SWT.NONE).setText("Existing documents:");
		modeCombo = new Combo(target, SWT.READ_ONLY);
		// Items are added in enum order, so a combo index equals the InsertionMode ordinal; the
		// select below and updateJob rely on that.
		for (InsertionMode mode : InsertionMode.values())
		{
			modeCombo.add(mode.toLongDescription());
		}
		modeCombo.select(working.getInsertionMode().ordinal());
		modeCombo.addListener(SWT.Selection, e -> markDirty());
		// Before any connection this shows only the job's tables.
		showTables();
		// Reset so that building the tab does not count as a user change.
		dirty = false;
	}

	/** Opens a session with the SQL connection (asking for its password if needed) and lists its tables. */
	private void connect(SqlConnection connection)
	{
		sourceLabel.setText("Connecting to " + connection.getName() + "...");
		// Both callbacks move to the UI thread with asyncExec, since the widgets may only be
		// touched there.
		Consumer<SqlClient> connected = opened -> getDisplay().asyncExec(() -> {
			if (isDisposed())
			{
				// A tab closed while connecting closes the new session itself, so it is not left
				// open.
				opened.close();
				return;
			}
			// Replaces the previous session, so the tab holds one SqlClient at a time.
			if (client != null)
			{
				client.close();
			}
			client = opened;
			// Marks dirty only when the source differs from the job's, so reconnecting the saved
			// source on opening does not make the tab dirty.
			if (!connection.getId().equals(working.getSourceInfo().getConnectionId()))
			{
				working.getSourceInfo().setConnectionId(connection.getId());
				markDirty();
			}
			sourceLabel.setText(connection.getName() + " (" + connection.getJdbcUrl() + ")");
			readTables();
		});
		Consumer<Throwable> failed = error -> getDisplay().asyncExec(() -> {
			if (isDisposed())
			{
				return;
			}
			sourceLabel.setText("(not connected)");
			// The error message is appended after a blank line when there is one; otherwise
			// nothing is added.
			String reason = error == null || error.getMessage() == null ? "" : "\n\n" + error.getMessage();
			MessageDialogs.showWarning(getShell(), ConnectionMessages.openFailedMessage("source SQL"),
				ConnectionMessages.openFailedMessage("source SQL") + ": " + connection.getName() + reason);
		});
		AppWindow window = AppWindow.getInstance();
		if (window != null)
		{
			window.openConnection(connection.getId(), connected, failed);
		}
		else
		{
			// Without an app window the client opens synchronously here, and an SQLException goes
			// to the same failure callback.
			try
			{
				connected.accept(SqlClient.open(connection, null));
			}
			catch (SQLException e)
			{
				failed.accept(e);
			}
		}
	}

	/** Lists the tables and views of the source database (not those of the system). */
	private void readTables()
	{
		// Rows are cleared before reading, so after a metadata error the list shows only the job's
		// tables.
		rows.clear();
		try
		{
			DatabaseMetaData meta = client.getJdbcConnection().getMetaData();
			String catalog = client.getJdbcConnection().getCatalog();
			// Lists tables and views in the connection's current catalog, across every schema and
			// name.
			try (ResultSet tables = meta.getTables(catalog, null, "%", new String[] {"TABLE", "VIEW"}))
			{
				while (tables.next())
				{
					String schema = tables.getString("TABLE_SCHEM");
					// System schemas are skipped by name; a row with a null schema is kept.
					if (schema != null && isSystemSchema(schema))
					{
						continue;
					}
					String name = tables.getString("TABLE_NAME");
					// The collection name defaults to the table name.
					rows.add(new TableRow(tables.getString("TABLE_CAT"), schema, name, name));
				}
			}
		}
		catch (SQLException e)
		{
			MessageDialogs.showErrorWithThrowable(getShell(), "SQL Migration", "The tables of the database can't be read.", e);
		}
		showTables();
	}

	private static boolean isSystemSchema(String schema)
	{
		// Lowercases with Locale.ROOT so the default locale cannot change the comparison.
		String lower = schema.toLowerCase(java.util.Locale.ROOT);
		return lower.equals("information_schema") || lower.equals("pg_catalog") || lower.startsWith("pg_toast")
			|| lower.equals("sys") || lower.equals("performance_schema") || lower.equals("mysql");
	}

	/** Shows the tables, with the job's tables checked (and those missing from the database added). */
	private void showTables()
	{
		List<Object> checked = new ArrayList<>();
		for (MigrateFromSqlJob.TableEntry entry : working.getTables())
		{
			// Matches job entries to listed rows with same, so a saved entry stays checked after
			// reconnecting.
			TableRow row = rows.stream().filter(candidate -> candidate.same(entry)).findFirst().orElse(null);
			if (row == null)
			{
				// An entry whose table is not in the current listing is still shown and checked,
				// so saved choices survive a missing or unconnected source.
				row = new TableRow(entry.getCatalog(), entry.getSchema(), entry.getTable(), entry.getCollection());
				rows.add(row);
			}
			// The job's collection name overrides the default taken from the table name.
			row.collection = entry.getCollection();
			checked.add(row);
		}
		tableViewer.setInput(rows.toArray());
		tableViewer.setCheckedElements(checked.toArray());
	}

	/** Writes the choices of the tab into the job being edited. */
	@Override
	protected void updateJob()
	{
		// Guards against calls after disposal or before build has created the combos.
		if (isDisposed() || modeCombo == null)
		{
			return;
		}
		// Copies the old entries before clearing, so their field mappings can be reused below.
		List<MigrateFromSqlJob.TableEntry> previous = new ArrayList<>(working.getTables());
		working.getTables().clear();
		for (Object element : tableViewer.getCheckedElements())
		{
			TableRow row = (TableRow) element;
			MigrateFromSqlJob.TableEntry old = previous.stream().filter(row::same).findFirst().orElse(null);
			// Keeps an existing entry's field mappings. Columns are read from the source only for
			// new or field-less entries and only while connected, so without a client a new entry
			// gets no fields.
			List<t3.utils.export.units.FieldMapping> fields = old == null ? List.of() : old.getFields();
			if (fields.isEmpty() && client != null)
			{
				try
				{
					fields = MigrateFromSqlJob.readFields(client, row.catalog, row.schema, row.table);
				}
				catch (SQLException e)
				{
					// A failure is only logged, and the entry is saved with empty fields.
					Logger.warn(e, "Could not read the columns of {}", row.qualifiedName());
				}
			}
			working.getTables().add(new MigrateFromSqlJob.TableEntry(row.catalog, row.schema, row.table, row.collection, fields));
		}
		String database = databaseCombo.getText().trim();
		// A blank database is stored as null, which validate reports.
		working.setTargetDatabase(database.isEmpty() ? null : database);
		// Keeps the job's target id when the tab has no connection.
		working.setTargetConnectionId(getConnection() == null ? working.getTargetConnectionId() : getConnection().getId());
		// With nothing selected, getSelectionIndex returns -1, which max turns into the first
		// mode.
		working.setInsertionMode(InsertionMode.values()[Math.max(0, modeCombo.getSelectionIndex())]);
	}

	@Override
	protected List validate()
	{
		// Syncs the widgets into working first, so the checks see the current choices.
		updateJob();
		List<String> problems = new ArrayList<>();
		if (working.getSourceInfo().getConnectionId() == null)
		{
			problems.add("Connect the source SQL database.");
		}
		if (working.getTables().isEmpty())
		{
			problems.add("Check the tables to migrate.");
		}
		if (working.getTargetConnectionId() == null)
		{
			problems.add("Open the target MongoDB connection.");
		}
		if (working.getTargetDatabase() == null)
		{
			problems.add("Enter the target database.");
		}
		return problems;
	}

	@Override
	protected void run()
	{
		// Writes the current widget state into the job before executing it.
		updateJob();
		working.execute(false);
	}

	private static String emptyToNull(String text)
	{
		return text == null || text.isEmpty() ? null : text;
	}
}
