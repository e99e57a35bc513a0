/*
 * Keeps the state of a migration-to-SQL tab and its actions. The tab provides the shell, the
 * MongoDB connection, unit opening and dirty marking through Host; pages register in columnEditors
 * and the overview sets tableViewer, both of which refreshColumns redraws after each change.
 * connectTarget opens a target session whose callbacks install it through setTargetDatabase on the
 * UI thread. selectTargetDatabase, startExport and performAction depend on that session for server
 * exports and gate on checkReady; dispose closes it.
 */
package t3.eldanex.gui.editors;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection;
import app.veltavio.SqlException;
import t3.utils.core.logic.BusinessLogic;
import t3.utils.export.importer.ConnectionMessages;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.sqlexport.ConstraintHolder;
import t3.utils.sqlexport.DocumentSampler;
import t3.utils.sqlexport.ExportListener;
import t3.utils.sqlexport.ExportSettings;
import t3.utils.sqlexport.RunningExport;
import t3.utils.sqlexport.model.ExportFieldList;
import t3.utils.sqlexport.mongomappings.TableMapping;
import t3.utils.storage.legacy.store.StoredEntry;
import t3.utils.storage.legacy.store.LegacyStoreCleaner;
import t3.veltavio.client.SqlClient;
import t3.veltavio.config.SqlConnection;
import t3.veltavio.config.SqlConnectionStore;
import t3.veltavio.db.SqlDatabase;
import t3.veltavio.gui.SqlConnectionsDialog;
import task.model.MigrateToSqlJob;

/**
 * The controller of a migration to SQL tab: the migration being edited, the source MongoDB
 * connection, the open session with the target SQL database, the units' editors, and the actions
 * on them (connect, pick the database or file, run the exports, reload).
 */
public class EditorContext
{
	/** The migration being edited. */
	final MigrateToSqlJob config;

	/** The open editor of each unit. */
	final Map<ConstraintHolder, ColumnEditor> columnEditors = new HashMap<>();

	/** The units list of the overview page. */
	TableViewer tableViewer;

	private final Host host;
	/**
	 * Every started export gets this listener next to the caller's own.
	 */
	private final ExportCallback exportCallback = new ExportCallback(this);
	/**
	 * Null until the first connection and after dispose; setTargetDatabase closes the session it
	 * replaces.
	 */
	private SqlDatabase targetDatabase;

	/** What the controller needs from the tab that shows it. */
	public interface Host
	{
		Shell getShell();

		/** The source MongoDB connection; null while it isn't open. */
		Connection getConnection();

		/** Shows the unit's editor. */
		void openUnit(ConstraintHolder unit);

		/** The migration was edited. */
		void markDirty();
	}

	public EditorContext(Host host, MigrateToSqlJob config)
	{
		this.host = host;
		this.config = config;
	}

	public MigrateToSqlJob getConfig()
	{
		return config;
	}

	Shell getShell()
	{
		return host.getShell();
	}

	/** The source MongoDB connection; null while it isn't open. */
	Connection getConnection()
	{
		return host.getConnection();
	}

	/** The open session with the target database; null while not connected. */
	SqlDatabase getTargetDatabase()
	{
		return targetDatabase;
	}

	/**
	 * Opens a session with the target SQL database: the migration's saved SQL connection, or one the
	 * user picks. The password is asked for when this session doesn't know it; a refused password
	 * or an unreachable server is reported.
	 */
	void connectTarget()
	{
		ExportSettings target = config.getTarget();
		SqlConnection saved = SqlConnectionStore.getInstance().find(target.getTargetConnectionId());
		// When the lookup finds no saved connection, the user chooses one; a cancelled choice
		// gives null and nothing happens.
		SqlConnection chosen = saved != null ? saved : SqlConnectionsDialog.choose(getShell());
		if (chosen == null)
		{
			return;
		}
		// No follow-up action: the new session only becomes the target.
		connectTarget(chosen, null);
	}

	/** Opens a session with the SQL connection; then runs the action (on the UI thread). */
	void connectTarget(SqlConnection connection, Runnable then)
	{
		// With no application window, the client is opened right here on the calling thread
		// instead.
		AppWindow window = AppWindow.getInstance();
		// the callbacks come on the connecting thread: the display is taken here, on the UI thread
		org.eclipse.swt.widgets.Display display = getShell().getDisplay();
		// Both callbacks hand their work to the UI thread through asyncExec, so fields and widgets
		// are touched there whichever thread calls back.
		Consumer<SqlClient> connected = client -> display.asyncExec(() -> {
			setTargetDatabase(new SqlDatabase(client));
			if (then != null)
			{
				then.run();
			}
		});
		Consumer<Throwable> failed = error -> display.asyncExec(() -> {
			// The tab may close while connecting; a dialog on a disposed shell would fail.
			if (getShell().isDisposed())
			{
				return;
			}
			// An error with message "timeout" adds "\n\ntimeout" after the name; a null error or
			// message adds nothing.
			String reason = error == null || error.getMessage() == null ? "" : "\n\n" + error.getMessage();
			MessageDialogs.showWarning(getShell(), ConnectionMessages.openFailedMessage("target SQL"),
				ConnectionMessages.openFailedMessage("target SQL") + ": " + connection.getName() + reason);
		});
		if (window != null)
		{
			window.openConnection(connection.getId(), connected, failed);
			return;
		}
		// Even on this path the result goes through asyncExec, so the session is set and then run
		// only on a later turn of the event loop.
		try
		{
			connected.accept(SqlClient.open(connection, null));
		}
		catch (Exception e)
		{
			// Opening failures are reported like the window's failures.
			failed.accept(e);
		}
	}

	private void setTargetDatabase(SqlDatabase database)
	{
		// Only a different session is closed; installing the current one again must not close it.
		if (targetDatabase != null && targetDatabase != database)
		{
			targetDatabase.close();
		}
		targetDatabase = database;
		ExportSettings target = config.getTarget();
		// Remembering the connection id makes later connectTarget and selectTargetDatabase calls
		// find it without asking the user.
		target.setExportToServer(true);
		target.setTargetConnectionId(database.getClient().getSettings().getId());
		// The migration's format follows the connected database.
		if (config.getFormat() != database.getFormat())
		{
			config.setFormat(database.getFormat());
		}
		host.markDirty();
		// Pages' state labels and the units list show the new target.
		refreshColumns();
	}

	/** Lets the user pick the database (schema or catalog) the unit's tables are created in. */
	void selectTargetDatabase(ConstraintHolder session)
	{
		// Without an open session it connects first and runs itself again once connected; this
		// call then ends without a dialog.
		if (targetDatabase == null || targetDatabase.isClosed())
		{
			SqlConnection saved = SqlConnectionStore.getInstance().find(config.getTarget().getTargetConnectionId());
			SqlConnection chosen = saved != null ? saved : SqlConnectionsDialog.choose(getShell());
			if (chosen != null)
			{
				connectTarget(chosen, () -> selectTargetDatabase(session));
			}
			return;
		}
		List<String> databases;
		try
		{
			databases = targetDatabase.listDatabases();
		}
		catch (SqlException e)
		{
			// A failed listing is reported with its exception details and nothing changes.
			MessageDialogs.showWarningWithThrowable(getShell(), "Select a Database", e.getMessage(), e);
			return;
		}
		DatabaseSelectionDialog dialog = new DatabaseSelectionDialog(getShell(), databases);
		// Cancel, or OK with nothing selected, leaves the unit's database unchanged.
		if (dialog.open() == Window.OK && dialog.getSelectedName() != null)
		{
			session.setTargetDatabaseName(dialog.getSelectedName());
			host.markDirty();
			refreshColumns();
		}
	}

	/** Lets the user pick the script file the unit is written to. */
	void chooseTargetFile(ConstraintHolder session)
	{
		ExportSettings settings = session.getSettings();
		FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
		// With SAVE and overwrite on, the dialog confirms before an existing file is replaced.
		dialog.setOverwrite(true);
		dialog.setFilterExtensions(new String[] {"*.sql", "*.*"});
		dialog.setFilterPath(settings.getTargetDirectory());
		dialog.setFileName(session.getTargetFileName());
		String path = dialog.open();
		if (path == null)
		{
			return;
		}
		File file = new File(path);
		// A bare file name has no parent; the saved directory is then kept.
		if (file.getParent() != null)
		{
			settings.setTargetDirectory(file.getParent());
		}
		session.setTargetFileName(file.getName());
		host.markDirty();
	}

	/**
	 * Starts the monitored export of the unit; null (after telling the user why) when the source
	 * or target isn't ready.
	 */
	RunningExport startExport(ConstraintHolder session, ExportListener callback)
	{
		String problem = checkReady(session);
		if (problem != null)
		{
			MessageDialogs.showWarningMessage(getShell(), "Run Export", problem);
			return null;
		}
		ExportSettings settings = session.getSettings();
		// The start is announced under the migration's id before the export begins.
		BusinessLogic.getInstance().notifyStarted(config.getId());
		List<ExportListener> listeners = new ArrayList<>();
		listeners.add(callback);
		listeners.add(exportCallback);
		// The target session goes only to server exports; file exports get null.
		return RunningExport.start(session, settings.isExportToServer() ? targetDatabase : null, getConnection(), listeners);
	}

	/** Why the unit can't be exported now; null when it can. */
	private String checkReady(ConstraintHolder session)
	{
		// Checks run in order mapping, source, target, and the first failure is returned; a server
		// export with an open session but no database name gives "Select the target database
		// first.".
		if (session.getMapping() == null)
		{
			return "The collection " + session.getName() + " has no mapping yet.";
		}
		if (getConnection() == null || !getConnection().isConnected())
		{
			return "The source MongoDB connection is not open.";
		}
		ExportSettings settings = session.getSettings();
		if (settings.isExportToServer())
		{
			if (targetDatabase == null || targetDatabase.isClosed())
			{
				return "Connect the target SQL database first.";
			}
			if (session.getTargetDatabaseName() == null)
			{
				return "Select the target database first.";
			}
		}
		else if (session.getTargetFileName() == null || session.getTargetFileName().isBlank())
		{
			return "Choose the target file first.";
		}
		return null;
	}

	/** Runs the exports of all units in the background, as the saved task would. */
	public void performAction()
	{
		// With no units there is nothing to run, so the user is told instead.
		if (config.getColumnMappings().isEmpty())
		{
			MessageDialogs.showWarningMessage(getShell(), "Run Migration", "Add the collections to migrate first.");
			return;
		}
		for (ConstraintHolder unit : config.getColumnMappings())
		{
			// A unit without a mapping gets one from samples before the check; the first unit that
			// fails stops the run before any export starts.
			ensureMapping(unit);
			String problem = checkReady(unit);
			if (problem != null)
			{
				MessageDialogs.showWarningMessage(getShell(), "Run Migration", unit.getName() + ": " + problem);
				return;
			}
		}
		config.execute(false);
	}

	/** Makes the unit's first mapping from sample documents when it has none. */
	void ensureMapping(ConstraintHolder unit)
	{
		// Without a source connection nothing is sampled; checkReady later reports the missing
		// connection.
		if (unit.getMapping() != null || getConnection() == null)
		{
			return;
		}
		try
		{
			// At most 50 sample documents are read to derive the fields.
			DocumentSampler sampler = DocumentSampler.sample(getConnection(), unit.getDatabaseName(), unit.getCollectionName(), 50);
			TableMapping mapping = new TableMapping(unit.getCollectionName(), (ExportFieldList) sampler.getSchema().getType(),
				config.getOptions(), 0);
			StoredEntry stored = LegacyStoreCleaner.getInstance().getEntry(unit.getSourceId());
			if (stored != null)
			{
				// The stored entry's options, when there is one, replace the migration's options
				// passed to the constructor.
				mapping.setOptions(stored.getOptions());
			}
			mapping.setTarget(config.getTarget());
			unit.setMapping(mapping);
		}
		catch (RuntimeException e)
		{
			Logger.error(e, "Could not read sample documents of {}", unit.getName());
		}
	}

	/** Reads the sample documents of every open unit again. */
	void reload()
	{
		// Each open page reads its samples again; refreshColumns then updates their state labels
		// and the units list.
		for (ColumnEditor editor : columnEditors.values())
		{
			if (!editor.isDisposed())
			{
				editor.preview.refreshSnapshot();
			}
		}
		refreshColumns();
	}

	/** Shows the units and their editors' state again. */
	void refreshColumns()
	{
		// The overview may not have set the viewer yet, or its table may be disposed.
		if (tableViewer != null && !tableViewer.getTable().isDisposed())
		{
			tableViewer.refresh();
		}
		for (ColumnEditor editor : columnEditors.values())
		{
			if (!editor.isDisposed())
			{
				editor.refreshState();
			}
		}
	}

	void openUnit(ConstraintHolder unit)
	{
		// The mapping is made before the page opens, so the page starts from it.
		ensureMapping(unit);
		host.openUnit(unit);
	}

	void markDirty()
	{
		host.markDirty();
	}

	/** Ends the session with the target database. */
	public void dispose()
	{
		if (targetDatabase != null)
		{
			targetDatabase.close();
			// Cleared so later checks treat the target as not connected.
			targetDatabase = null;
		}
	}
}
