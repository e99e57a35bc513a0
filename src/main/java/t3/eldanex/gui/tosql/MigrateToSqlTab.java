/*
 * The editor tab of a MongoDB-to-SQL migration job. create fills in a target SQL connection when
 * the job has none, sourceOf finds the MongoDB connection of the job's collections, and the
 * constructor builds the header, the source label and a page bar whose first page is the overview.
 * The overview's add action calls addCollections, which appends units to working and marks the tab
 * dirty. openUnit shows one closable editor page per unit and reuses it when the unit is opened
 * again. Editing and running go through the EditorContext, which lives as long as the tab.
 */
package t3.eldanex.gui.tosql;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection;
import app.utils.connman.ConnectionManager;
import t3.eldanex.gui.editors.EditorContext;
import t3.eldanex.gui.editors.MigrationPages;
import t3.eldanex.gui.editors.MigrationTab;
import t3.task.feature.FeatureGate;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.sqlexport.ConstraintHolder;
import t3.utils.swt.DefaultPipelineBar;
import t3.utils.swt.PipelineBar;
import t3.utils.swt.tabs.ClosableTab;
import task.model.MigrateToSqlJob;

/**
 * The tab of a migration of collections to SQL: the task header (run, save), an overview of the
 * target and the collections, and one page per collection with its mapping editor and preview.
 */
public final class MigrateToSqlTab extends MigrationTab<MigrateToSqlJob> implements EditorContext.Host
{
	private final EditorContext context;
	private PipelineBar pages;
	private MigrationPages overview;

	private MigrateToSqlTab(Composite parent, ClosableTab tab, MigrateToSqlJob job, Connection source)
	{
		super(parent, tab, job, source, FeatureGate.MIGRATION_TO_SQL);
		// The context is created before build, because the overview page is built with it; it is
		// given this tab as host together with working.
		this.context = new EditorContext(this, working);
		build();
		// The context is disposed together with the tab.
		addDisposeListener(e -> context.dispose());
	}

	/**
	 * The tab of the migration, in the tab item.
	 *
	 * @param sqlConnectionId the saved SQL connection of the target (null when none is chosen yet)
	 */
	public static MigrateToSqlTab create(Composite parent, ClosableTab tab, UUID sqlConnectionId, MigrateToSqlJob job)
	{
		// A target already saved in the job wins; the given id only fills an empty one.
		if (sqlConnectionId != null && job.getTarget().getTargetConnectionId() == null)
		{
			job.getTarget().setTargetConnectionId(sqlConnectionId);
		}
		MigrateToSqlTab view = new MigrateToSqlTab(parent, tab, job, sourceOf(job));
		view.initialize();
		return view;
	}

	/** The open connection of the job's collections, else the one selected in the tree. */
	private static Connection sourceOf(MigrateToSqlJob job)
	{
		// For each unit in turn, an already connected open connection with the unit's source id is
		// used first, then one resolved by id through the window; the first unit that yields a
		// connection wins.
		for (ConstraintHolder unit : job.getColumnMappings())
		{
			for (Connection open : ConnectionManager.getInstance().listConnections())
			{
				if (open.getId().equals(unit.getSourceConnectionId()) && open.isConnected())
				{
					return open;
				}
			}
			AppWindow window = AppWindow.getInstance();
			if (window != null && unit.getSourceConnectionId() != null)
			{
				Connection opened = window.getMongoApp().resolveConnection(unit.getSourceConnectionId(), false);
				if (opened != null)
				{
					return opened;
				}
			}
		}
		AppWindow window = AppWindow.getInstance();
		// With no unit resolved, the connection selected in the tree is used; there is none when
		// no window exists.
		return window == null ? null : window.getMongoApp().getSelectedConnection(true);
	}

	private void build()
	{
		buildHeader("MongoDB to SQL Migration");
		Label source = new Label(this, SWT.NONE);
		// The text is set once at build time and does not follow later connection changes.
		source.setText("Source: " + (getConnection() == null ? "(no MongoDB connection open)" : getConnection().getDisplayName()));
		pages = new DefaultPipelineBar(this, true);
		pages.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The overview calls addCollections for its add action.
		overview = MigrationPages.createOverview(pages, context, this::addCollections);
		pages.addTab("Overview", overview.getControl());
		pages.setSelection(0);
	}

	@Override
	protected List validate()
	{
		// Each problem is one message; a job with no units that exports to a server without a
		// target connection gets both.
		List<String> problems = new ArrayList<>();
		if (working.getColumnMappings().isEmpty())
		{
			problems.add("Add at least one collection to migrate.");
		}
		if (working.getTarget().isExportToServer() && working.getTarget().getTargetConnectionId() == null)
		{
			problems.add("Choose the target SQL connection.");
		}
		return problems;
	}

	/** Adds units for collections the user picks from the source connection. */
	private void addCollections()
	{
		Connection connection = getConnection();
		// Collections can only be listed from a connected source, so the user is warned and
		// nothing changes.
		if (connection == null || !connection.isConnected())
		{
			MessageDialogs.showWarningMessage(getShell(), "Add Collections", "Open the MongoDB connection of the collections first.");
			return;
		}
		CollectionPickerDialog dialog = new CollectionPickerDialog(getShell(), connection);
		// Cancel, or OK with nothing checked, leaves the job untouched and not dirty.
		if (dialog.open() != Window.OK || dialog.getCollections().isEmpty())
		{
			return;
		}
		for (String collection : dialog.getCollections())
		{
			// Each checked collection becomes a unit with the source connection's id and the
			// chosen database.
			working.addUnit(connection.getId(), dialog.getDatabase(), collection);
		}
		markDirty();
		// The overview is refreshed after the units are added, so the new collections are shown.
		overview.refresh();
	}

	@Override
	protected void run()
	{
		context.performAction();
	}

	@Override
	public void openUnit(ConstraintHolder unit)
	{
		// An open page is found by the identity of the unit stored as its data and is only
		// selected again.
		for (CTabItem item : pages.getItems())
		{
			if (item.getData() == unit && !item.isDisposed())
			{
				pages.setSelection(item);
				return;
			}
		}
		CTabItem item = new CTabItem(pages, SWT.CLOSE);
		item.setText(unit.getCollectionName());
		item.setData(unit);
		item.setControl(MigrationPages.createUnitEditor(pages, context, unit));
		// Disposing a CTabItem does not dispose its control, so closing the page disposes the unit
		// editor here.
		item.addDisposeListener(e -> {
			if (item.getControl() != null && !item.getControl().isDisposed())
			{
				item.getControl().dispose();
			}
		});
		pages.setSelection(item);
	}
}
