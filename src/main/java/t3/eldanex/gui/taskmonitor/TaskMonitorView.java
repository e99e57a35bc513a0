/*
 * Shows the server's current operations by running currentOp against the admin database on a
 * background thread and merging each reply into rows. Rows are kept across refreshes, so an
 * operation that disappears stays, marked expired and greyed, until it is older than
 * EXPIRED_ROW_SECONDS or is cleared. Some filters (Active only, Waiting for lock, Idle
 * connections, System operations, My operations only, Show all) go into the command in
 * buildCommand. The others (reads, writes, system, idle, duration, namespace) are applied at
 * display time in accepts, and showRows pages the filtered list into the tree. The listener
 * classes in this package call the package-private methods, and a Timer schedules a
 * RefreshTimerTask for auto-refresh.
 */
package t3.eldanex.gui.taskmonitor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.json.JsonWriterSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import app.utils.document.ObjectField;
import t3.utils.command.CommandBuilder;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.DocumentTab2;
import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;

/**
 * Current operations of a server (the currentOp command): a tree of running operations with filters, paging,
 * auto-refresh, kill, details and export. Operations that finish stay listed, greyed, until cleared.
 */
public class TaskMonitorView extends DocumentTab2 implements Persistable
{
	/**
	 * Rows per tree page: 250 visible rows make three pages, holding 0–99, 100–199 and 200–249.
	 */
	private static final int PAGE_SIZE = 100;
	/**
	 * Interval choices in combo order; selectedIndex indexes this array, so the default index 2
	 * means 5 seconds.
	 */
	private static final int[] REFRESH_SECONDS = { 1, 2, 5, 10, 30 };
	private static final int DEFAULT_REFRESH_INDEX = 2;
	/** Finished operations are dropped this long after they were first seen. */
	private static final int EXPIRED_ROW_SECONDS = 60;
	/**
	 * Exact "op" values kept by the Reads only and Writes only filters; the two sets share no
	 * value.
	 */
	private static final Set<String> READ_OPS = Set.of("query", "getmore");
	private static final Set<String> WRITE_OPS = Set.of("insert", "update", "remove");
	/**
	 * Operation fields shown as columns; the same index is used for the TreeColumn and the item
	 * text in showRows.
	 */
	private static final String[] COLUMNS = { "opid", "op", "ns", "secs_running", "client", "desc", "active" };

	// filters; the listeners in this package read and set them directly
	Button optionA;
	Button optionB;
	Button optionC;
	Button optionBoxC;
	Button optionD;
	Button optionE;
	Button optionF;
	Button useSavedIndex;
	Button lockToggle;
	Text filterText;
	Control filterControl;

	/** Index of the selected auto-refresh interval. */
	int selectedIndex = DEFAULT_REFRESH_INDEX;
	/** Namespace the "only namespace" filter keeps; database may be empty for all databases. */
	String database;
	String collection;
	/**
	 * Reads the outer database and collection fields each time it is asked, so it always reflects
	 * their current values.
	 */
	final Namespace target = new Namespace();

	private Combo intervalCombo;
	private Label statusLabel;
	private Tree tree;

	/**
	 * Every known operation, filtered or not, in merge order: operations from the latest reply
	 * first, then the expired ones still kept.
	 */
	private final List<ExpiringTaskRow> rows = new ArrayList<>();
	/**
	 * Duration filter in seconds; 0 or less means no duration filter.
	 */
	private long minSecondsRunning;
	/**
	 * Last accepted duration text, which commitFilterText puts back when the user enters something
	 * invalid.
	 */
	private String committedFilterText = "";
	/**
	 * Zero-based page shown; filter changes reset it to 0.
	 */
	private int pageIndex;
	/**
	 * Non-null only while auto-refresh runs; showRows reads it and paused for the status text.
	 */
	private Timer refreshTimer;
	private boolean paused;
	/**
	 * True while a currentOp is in flight, so overlapping calls (timer ticks, button clicks) are
	 * dropped rather than queued; it is cleared in the UI callback.
	 */
	private boolean refreshing;

	/**
	 * Opens the view for a connection, limited to the given namespace when the user turns that filter on.
	 */
	public static TaskMonitorView create(Composite parent, AppWindow appWindow, Connection connection, String database,
		String collection)
	{
		// The constructor builds the widgets, and initialize is called only after that.
		TaskMonitorView view = new TaskMonitorView(parent, connection, database, collection);
		view.initialize();
		return view;
	}

	/**
	 * Rebuilds a saved view; the connection is reopened in the background and the list loads once it is there.
	 */
	TaskMonitorView(TaskMonitorTabFactory state, ComponentParams params)
	{
		// Created without a connection; a missing database or collection in the saved state
		// becomes an empty string in the constructor.
		this((Composite) params.get("parent"), null, (String) state.get("database"), (String) state.get("collection"));
		beginRestore();
		// The list loads from this callback, once restoreConnection hands over the connection.
		restoreConnection(state, connection -> refresh());
		initialize();
	}

	private TaskMonitorView(Composite parent, Connection connection, String database, String collection)
	{
		super(parent, SWT.NONE, connection);
		// Empty strings rather than null, so namespaceLabel, accepts and the Namespace accessors
		// can call isEmpty; getDatabaseName and getCollectionName map empty back to null.
		this.database = database == null ? "" : database;
		this.collection = collection == null ? "" : collection;
		setLayout(GridLayoutBuilder.create().numColumns(1).build());
		// In the one-column grid, creation order is the vertical order: toolbar, filters, tree,
		// then the status label.
		createToolbar(this);
		createFilters(this);
		createTree(this);
		statusLabel = new Label(this, SWT.NONE);
		statusLabel.setLayoutData(GridDataBuilder.create().grab(true, false).build());
		// Cancels the timer when the view is disposed, so ticks stop once the widgets are gone.
		addDisposeListener(e -> cancelTimer());
	}

	// layout ---------------------------------------------------------------

	private void createToolbar(Composite parent)
	{
		Composite bar = new Composite(parent, SWT.NONE);
		// Twelve columns hold the toolbar's twelve controls in a single row.
		bar.setLayout(GridLayoutBuilder.create().numColumns(12).margins(0, 0).build());
		bar.setLayoutData(GridDataBuilder.create().grab(true, false).build());

		button(bar, "Refresh", SWT.PUSH).addSelectionListener(new RefreshListener(this));
		button(bar, "Reload", SWT.PUSH).addSelectionListener(new ReloadListener(this));
		new Label(bar, SWT.NONE).setText("Auto-refresh every");
		intervalCombo = new Combo(bar, SWT.READ_ONLY | SWT.DROP_DOWN);
		for (int seconds : REFRESH_SECONDS)
			intervalCombo.add(seconds + " sec");
		// The default is selected before the listener is added, so building the view does not
		// trigger selectIndex.
		intervalCombo.select(selectedIndex);
		intervalCombo.addListener(SWT.Selection, e -> selectIndex(intervalCombo.getSelectionIndex()));
		button(bar, "Start", SWT.PUSH).addSelectionListener(new StartListener(this));
		button(bar, "Pause", SWT.PUSH).addSelectionListener(new PauseListener(this));
		button(bar, "Stop", SWT.PUSH).addSelectionListener(new StopListener(this));
		button(bar, "Kill", SWT.PUSH).addSelectionListener(new KillListener(this));
		button(bar, "Details", SWT.PUSH).addSelectionListener(new ShowDetailsListener(this));
		button(bar, "Export", SWT.PUSH).addSelectionListener(new ExportListener(this));
		button(bar, "Clear finished", SWT.PUSH).addSelectionListener(new ClearListener(this));
		button(bar, "Next page", SWT.PUSH).addSelectionListener(new PageListener(this));
	}

	private void createFilters(Composite parent)
	{
		Composite filters = new Composite(parent, SWT.NONE);
		// Eight columns: the seven check boxes and the Show all toggle fill the first row, and the
		// namespace, duration and action controls wrap to the second.
		filters.setLayout(GridLayoutBuilder.create().numColumns(8).margins(0, 0).build());
		filters.setLayoutData(GridDataBuilder.create().grab(true, false).build());

		optionA = button(filters, "Active only", SWT.CHECK);
		optionA.addSelectionListener(new OptionAListener(this));
		optionB = button(filters, "Waiting for lock", SWT.CHECK);
		optionB.addSelectionListener(new OptionBListener(this));
		optionC = button(filters, "Idle connections", SWT.CHECK);
		optionC.addSelectionListener(new OptionCListener(this));
		optionBoxC = button(filters, "System operations", SWT.CHECK);
		optionBoxC.addSelectionListener(new OptionBoxCListener(this));
		optionD = button(filters, "My operations only", SWT.CHECK);
		optionD.addSelectionListener(new OptionDListener(this));
		optionE = button(filters, "Reads only", SWT.CHECK);
		optionE.addSelectionListener(new OptionEListener(this));
		optionF = button(filters, "Writes only", SWT.CHECK);
		optionF.addSelectionListener(new OptionFListener(this));
		lockToggle = button(filters, "Show all", SWT.TOGGLE);
		lockToggle.setToolTipText("Show every operation; the filters are off until this is released");
		lockToggle.addSelectionListener(new LockToggleListener(this));

		// The text is fixed at build time, e.g. "Only shop.orders" or "Only this server"; with an
		// empty database, accepts ignores this box.
		useSavedIndex = button(filters, "Only " + namespaceLabel(), SWT.CHECK);
		useSavedIndex.addSelectionListener(new ResetAndRefreshListener(this));
		new Label(filters, SWT.NONE).setText("Running longer than");
		filterText = new Text(filters, SWT.BORDER);
		filterText.setMessage("e.g. 5 sec");
		filterText.setLayoutData(GridDataBuilder.create().hint(80, SWT.DEFAULT).build());
		filterText.addFocusListener(new FilterFocusLostListener(this));
		Button apply = button(filters, "Apply", SWT.PUSH);
		// The text is committed first, so invalid input is reverted before applyFilterText reads
		// the field again.
		apply.addSelectionListener(new ApplyFilterListener(() ->
		{
			if (isDisposed())
				return;
			commitFilterText();
			applyFilterText(filterText.getText());
		}));
		filterControl = apply;
		button(filters, "Reset filters", SWT.PUSH).addSelectionListener(new ResetRefreshListener(this));
		button(filters, "Expand all", SWT.PUSH).addSelectionListener(new ExpandListener(this));
		button(filters, "Collapse all", SWT.PUSH).addSelectionListener(new CollapseListener(this));
	}

	private void createTree(Composite parent)
	{
		tree = new Tree(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		tree.setLayoutData(GridDataBuilder.create().grab(true, true).build());
		for (String name : COLUMNS)
		{
			TreeColumn column = new TreeColumn(tree, SWT.LEFT);
			column.setText(name);
			column.setWidth(name.equals("desc") || name.equals("ns") ? 180 : 90);
		}
		// DefaultSelection (double-click or Enter on a row) opens the details.
		tree.addListener(SWT.DefaultSelection, e -> showDetails());
	}

	private static Button button(Composite parent, String text, int style)
	{
		Button button = new Button(parent, style);
		button.setText(text);
		return button;
	}

	private String namespaceLabel()
	{
		// An empty database gives "this server"; "shop" with collection "orders" gives
		// "shop.orders", and "shop" alone gives "shop".
		if (database.isEmpty())
			return "this server";
		return collection.isEmpty() ? database : database + "." + collection;
	}

	// loading --------------------------------------------------------------

	/**
	 * Runs currentOp with the server-side filters in the background and merges the answer into the list.
	 */
	public void refresh()
	{
		Connection connection = getConnection();
		// Does nothing without a connection, after disposal, or while an earlier currentOp has not
		// answered.
		if (connection == null || isDisposed() || refreshing)
			return;
		refreshing = true;
		// Built on the UI thread before the worker starts, because it reads check box state and
		// SWT widgets may only be touched from that thread.
		Document command = buildCommand();
		statusLabel.setText("Loading operations...");
		Thread worker = new Thread(() ->
		{
			List<Document> operations = null;
			Exception failure = null;
			try
			{
				Document reply = connection.getDatabase("admin").runCommand(command);
				// A reply without "inprog" counts as no operations.
				operations = reply.getList("inprog", Document.class, List.of());
			}
			catch (Exception e)
			{
				failure = e;
			}
			final List<Document> result = operations;
			final Exception error = failure;
			// Back on the UI thread, refreshing is reset on both the failure and the success path,
			// so one error does not block later refreshes.
			SwtUtils.asyncExec(this, () ->
			{
				refreshing = false;
				if (error != null)
				{
					Logger.warn(error, "currentOp failed");
					statusLabel.setText("Could not read the current operations: " + error.getMessage());
					return;
				}
				merge(result);
				showRows();
			});
		}, "TaskMonitorView::refresh");
		// A daemon thread, so a hanging command does not keep the JVM alive at exit.
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * Forgets every listed operation, finished ones included, and loads the list again.
	 */
	public void reload()
	{
		// Unlike refresh, this discards the kept expired rows and the ages of known rows, and it
		// shows the empty list before the reply arrives.
		rows.clear();
		pageIndex = 0;
		showRows();
		refresh();
	}

	/**
	 * Removes finished operations from the list.
	 */
	public void clear()
	{
		// Only rows whose expired marker is exactly TRUE are removed; a missing marker counts as
		// still running.
		rows.removeIf(row -> Boolean.TRUE.equals(row.doc.getFieldValue(ExpiringTaskRow.EXPIRED_FIELD)));
		showRows();
	}

	private Document buildCommand()
	{
		// Show all sends just {currentOp: 1, $all: true} and ignores the other options. Otherwise,
		// for example, Active only plus Waiting for lock sends {currentOp: 1, active: true,
		// waitingForLock: true}. $all is needed for idle connections and system operations, which
		// currentOp leaves out without it.
		Document command = new Document("currentOp", 1);
		if (isLocked())
		{
			command.append("$all", true);
			return command;
		}
		if (optionC.getSelection() || optionBoxC.getSelection())
			command.append("$all", true);
		if (optionD.getSelection())
			command.append("$ownOps", true);
		if (optionA.getSelection())
			command.append("active", true);
		if (optionB.getSelection())
			command.append("waitingForLock", true);
		return command;
	}

	/**
	 * Keeps the rows of operations still running, adds new ones and greys those that are gone.
	 */
	private void merge(List<Document> operations)
	{
		// rows.indexOf and merged.contains below rely on ExpiringTaskRow's equals to recognise the
		// same operation across replies.
		List<ExpiringTaskRow> fresh = new ArrayList<>();
		for (Document operation : operations)
			fresh.add(new ExpiringTaskRow(CommandBuilder.fromDocument(operation)));

		List<ExpiringTaskRow> merged = new ArrayList<>();
		for (ExpiringTaskRow row : fresh)
		{
			int existing = rows.indexOf(row);
			// a known operation keeps its row (and its age) but shows the new values
			if (existing >= 0)
				rows.get(existing).doc = row.doc;
			merged.add(existing >= 0 ? rows.get(existing) : row);
		}
		for (ExpiringTaskRow row : rows)
		{
			// An operation missing from the reply is kept, greyed, until it is older than 60
			// seconds; after that it is dropped. Rows still in the reply are skipped here because
			// merged already holds them.
			if (merged.contains(row) || row.isOlderThanSeconds(EXPIRED_ROW_SECONDS))
				continue;
			// The marker is set only once, on the first refresh that misses the operation.
			if (!Boolean.TRUE.equals(row.doc.getFieldValue(ExpiringTaskRow.EXPIRED_FIELD)))
				row.initExpiredField();
			merged.add(row);
		}
		// The list is refilled in place rather than replaced, so rows stays the same object.
		rows.clear();
		rows.addAll(merged);
	}

	// filters --------------------------------------------------------------

	private boolean isLocked()
	{
		// False until the toggle has been created.
		return lockToggle != null && lockToggle.getSelection();
	}

	/**
	 * A changed option takes effect at once: the server-side ones need a new currentOp, the others only a
	 * redisplay.
	 */
	void onOptionChanged(Button option)
	{
		// Reads only and Writes only exclude each other: checking one unchecks the other, because
		// their op sets are disjoint and both together would hide everything.
		if (option == optionE && optionE.getSelection())
			optionF.setSelection(false);
		else if (option == optionF && optionF.getSelection())
			optionE.setSelection(false);
		pageIndex = 0;
		// Reads and writes are judged only in accepts, so a redisplay is enough; the other options
		// may change the command and need a new currentOp.
		if (option == optionE || option == optionF)
			showRows();
		else
			refresh();
	}

	/**
	 * Goes back to the first page and shows the list with the filters as they are set now.
	 */
	void resetFilters()
	{
		pageIndex = 0;
		showRows();
	}

	/**
	 * Checks the duration text; an invalid one is put back to the last accepted text.
	 */
	void commitFilterText()
	{
		// For example, with "5 sec" committed and "abc" typed, invalid text puts "5 sec" back;
		// empty text is always accepted and turns the filter off.
		String text = filterText.getText().trim();
		if (text.isEmpty() || new DurationFieldFilter(this).isValid(text))
			committedFilterText = text;
		else
			filterText.setText(committedFilterText);
	}

	/**
	 * Shows only operations running at least the given time, e.g. "5 sec" or "5"; empty shows all.
	 */
	void applyFilterText(String text)
	{
		String value = text == null ? "" : text.trim();
		// "5 sec" and "5sec" both become 5. Unparseable text such as "abc" falls back to 0, which
		// means no filter, and so does "-3", since only values above 0 filter.
		if (value.endsWith("sec"))
			value = value.substring(0, value.length() - 3).trim();
		try
		{
			minSecondsRunning = value.isEmpty() ? 0 : Long.parseLong(value);
		}
		catch (NumberFormatException e)
		{
			minSecondsRunning = 0;
		}
		pageIndex = 0;
		showRows();
	}

	private boolean accepts(ExpiringTaskRow row)
	{
		// Show all bypasses the display filters as well as the server-side ones.
		if (isLocked())
			return true;
		DocumentField doc = row.doc;
		String op = String.valueOf(doc.getFieldValue("op"));
		if (optionE.getSelection() && !READ_OPS.contains(op))
			return false;
		if (optionF.getSelection() && !WRITE_OPS.contains(op))
			return false;
		// operations no client started are the server's own
		boolean fromClient = doc.getFieldValue("client") != null || doc.getFieldValue("client_s") != null;
		// Operations without client or client_s are hidden unless System operations is checked.
		if (!optionBoxC.getSelection() && !fromClient)
			return false;
		// Client operations whose active is exactly false are hidden unless Idle connections is
		// checked; a missing active field is not treated as idle.
		if (!optionC.getSelection() && fromClient && Boolean.FALSE.equals(doc.getFieldValue("active")))
			return false;
		if (minSecondsRunning > 0)
		{
			// When the filter is on, an operation without a numeric secs_running is hidden.
			Object seconds = doc.getFieldValue("secs_running");
			if (!(seconds instanceof Number) || ((Number) seconds).longValue() < minSecondsRunning)
				return false;
		}
		if (useSavedIndex.getSelection() && !database.isEmpty())
		{
			String ns = String.valueOf(doc.getFieldValue("ns"));
			// With database "shop" alone, ns must start with "shop.", and the dot keeps
			// "shopping.x" out. With collection "orders", ns must equal "shop.orders". A missing
			// ns becomes "null" and matches neither.
			String wanted = collection.isEmpty() ? database + "." : database + "." + collection;
			if (collection.isEmpty() ? !ns.startsWith(wanted) : !ns.equals(wanted))
				return false;
		}
		return true;
	}

	// display --------------------------------------------------------------

	private List<ExpiringTaskRow> visibleRows()
	{
		return rows.stream().filter(this::accepts).collect(Collectors.toList());
	}

	private void showRows()
	{
		if (tree == null || tree.isDisposed())
			return;
		List<ExpiringTaskRow> visible = visibleRows();
		// Rounds up and never gives fewer than one page: 0 rows give 1 page, 100 give 1, 101 give
		// 2.
		int pages = Math.max(1, (visible.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		// When the filtered list has shrunk below the current page, the first page is shown.
		if (pageIndex >= pages)
			pageIndex = 0;
		int from = pageIndex * PAGE_SIZE;
		int to = Math.min(visible.size(), from + PAGE_SIZE);

		// Redraw is held off during the rebuild; the finally block turns it back on even if
		// building an item throws.
		tree.setRedraw(false);
		try
		{
			tree.removeAll();
			for (ExpiringTaskRow row : visible.subList(from, to))
			{
				TreeItem item = new TreeItem(tree, SWT.NONE);
				// selectedRows reads this data to map a selection back to its operation.
				item.setData(row);
				for (int i = 0; i < COLUMNS.length; i++)
				{
					Object value = row.doc.getFieldValue(COLUMNS[i]);
					item.setText(i, value == null ? "" : String.valueOf(value));
				}
				if (Boolean.TRUE.equals(row.doc.getFieldValue(ExpiringTaskRow.EXPIRED_FIELD)))
					item.setForeground(ExpiringTaskRow.greyColor);
				// Each field of the operation becomes a child line under the row; nested documents
				// become nested items.
				addFields(item, row.doc);
			}
		}
		finally
		{
			tree.setRedraw(true);
		}
		// For example, 120 of 250 rows visible on page 2 with the timer running reads "120
		// operations shown of 250, page 2 of 2 (auto-refresh on)".
		statusLabel.setText(String.format("%d operations%s, page %d of %d%s", visible.size(),
			visible.size() != rows.size() ? " shown of " + rows.size() : "", pageIndex + 1, pages,
			paused ? " (auto-refresh paused)" : refreshTimer != null ? " (auto-refresh on)" : ""));
	}

	private static void addFields(TreeItem parent, ObjectField object)
	{
		for (FieldNode field : (List<FieldNode>) object.getChildren())
		{
			// The internal expired marker is left out of the field lines.
			if (ExpiringTaskRow.EXPIRED_FIELD.equals(field.getName()))
				continue;
			TreeItem item = new TreeItem(parent, SWT.NONE);
			if (field instanceof ObjectField child)
			{
				item.setText(field.getName());
				addFields(item, child);
			}
			else
			{
				item.setText(field.getName() + ": " + field.getValue());
			}
		}
	}

	void expandAll()
	{
		setExpanded(tree.getItems(), true);
	}

	void collapseAll()
	{
		setExpanded(tree.getItems(), false);
	}

	private static void setExpanded(TreeItem[] items, boolean expanded)
	{
		for (TreeItem item : items)
		{
			// Depth-first: children are set before their parent item.
			setExpanded(item.getItems(), expanded);
			item.setExpanded(expanded);
		}
	}

	/**
	 * Shows the next page of operations, wrapping around to the first.
	 */
	void nextPage()
	{
		// Page count is recomputed from the current filtered list. On page 3 of 3, (2 + 1) % 3
		// wraps back to page 0.
		int pages = Math.max(1, (visibleRows().size() + PAGE_SIZE - 1) / PAGE_SIZE);
		pageIndex = (pageIndex + 1) % pages;
		showRows();
	}

	// auto refresh ---------------------------------------------------------

	/**
	 * Selects an auto-refresh interval; a running auto-refresh switches to it at once.
	 */
	void selectIndex(int index)
	{
		// Ignores -1, which means no combo selection, and any other out-of-range index.
		if (index < 0 || index >= REFRESH_SECONDS.length)
			return;
		selectedIndex = index;
		// Keeps the combo in step when the call comes from elsewhere, without reselecting an item
		// that is already selected.
		if (intervalCombo != null && intervalCombo.getSelectionIndex() != index)
			intervalCombo.select(index);
		// A running timer restarts with the new period; when paused or stopped, the index is only
		// remembered for the next Start.
		if (refreshTimer != null)
			start();
	}

	void start()
	{
		// Any earlier timer is cancelled first, so only one timer runs at a time. A delay of 0
		// refreshes at once, then every period, e.g. 5000 ms for index 2.
		cancelTimer();
		paused = false;
		long period = REFRESH_SECONDS[selectedIndex] * 1000L;
		refreshTimer = new Timer("TaskMonitorView refresh", true);
		refreshTimer.schedule(new RefreshTimerTask(this), 0, period);
		showRows();
	}

	/**
	 * Stops refreshing but keeps the list as it is, so Start carries on from here.
	 */
	void pause()
	{
		// Does nothing when auto-refresh is not running, so paused is set only when a timer was
		// actually stopped.
		if (refreshTimer == null)
			return;
		cancelTimer();
		paused = true;
		showRows();
	}

	/**
	 * Ends auto-refresh and drops finished operations.
	 */
	void stop()
	{
		// Unlike pause, this also clears the paused flag and drops the finished operations via
		// clear.
		cancelTimer();
		paused = false;
		clear();
	}

	private void cancelTimer()
	{
		if (refreshTimer != null)
		{
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	// actions --------------------------------------------------------------

	private List<ExpiringTaskRow> selectedRows()
	{
		// A selected field line is walked up to its top-level row, and several lines of the same
		// operation count as one.
		List<ExpiringTaskRow> selected = new ArrayList<>();
		for (TreeItem item : tree.getSelection())
		{
			TreeItem top = item;
			while (top.getParentItem() != null)
				top = top.getParentItem();
			if (top.getData() instanceof ExpiringTaskRow row && !selected.contains(row))
				selected.add(row);
		}
		return selected;
	}

	/**
	 * Kills the selected operations (killOp) after the user confirms.
	 */
	void kill()
	{
		// Expired rows are left out because their operations are already gone; rows without an
		// opid are skipped.
		List<Object> opids = selectedRows().stream()
			.filter(row -> !Boolean.TRUE.equals(row.doc.getFieldValue(ExpiringTaskRow.EXPIRED_FIELD)))
			.map(row -> row.doc.getFieldValue("opid"))
			.filter(opid -> opid != null)
			.collect(Collectors.toList());
		Connection connection = getConnection();
		if (opids.isEmpty() || connection == null)
			return;
		// The prompt lists the ids, e.g. "Kill 2 operations [123, 456]?".
		if (!MessageDialog.openQuestion(getShell(), "Kill Operations",
			"Kill " + opids.size() + (opids.size() == 1 ? " operation" : " operations") + " " + opids + "?"))
			return;
		// One killOp per id on a background thread; a failure is collected and the loop goes on
		// with the remaining ids.
		Thread worker = new Thread(() ->
		{
			List<String> failures = new ArrayList<>();
			for (Object opid : opids)
			{
				try
				{
					connection.getDatabase("admin").runCommand(new Document("killOp", 1).append("op", opid));
				}
				catch (Exception e)
				{
					failures.add(opid + ": " + e.getMessage());
				}
			}
			SwtUtils.asyncExec(this, () ->
			{
				if (!failures.isEmpty())
					MessageDialog.openError(getShell(), "Kill Operations", "Some operations could not be killed:\n\n"
						+ String.join("\n", failures));
				// Refreshes after every attempt, so killed operations turn grey and failures stay
				// listed.
				refresh();
			});
		}, "TaskMonitorView::kill");
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * Shows the full currentOp entry of the first selected operation.
	 */
	void showDetails()
	{
		List<ExpiringTaskRow> selected = selectedRows();
		if (selected.isEmpty())
			return;
		SwtUtils.showJson(getShell(), toDocument(selected.get(0)));
	}

	/**
	 * Saves the operations shown (all pages) as a JSON array.
	 */
	void export()
	{
		// Exports the rows that pass the current filters across all pages, not just the page
		// shown; nothing happens when none pass.
		List<ExpiringTaskRow> visible = visibleRows();
		if (visible.isEmpty())
			return;
		FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
		dialog.setText("Export Current Operations");
		dialog.setFilterExtensions(new String[] { "*.json" });
		dialog.setFileName("current-operations.json");
		dialog.setOverwrite(true);
		String file = dialog.open();
		if (file == null)
			return;
		JsonWriterSettings settings = JsonWriterSettings.builder().indent(true).build();
		// Each operation is written as indented JSON, and the parts are joined into an array:
		// "[\n", documents separated by ",\n", then "\n]\n".
		String json = visible.stream().map(row -> toDocument(row).toJson(settings))
			.collect(Collectors.joining(",\n", "[\n", "\n]\n"));
		try
		{
			Files.writeString(Path.of(file), json, StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			Logger.error(e, "Could not export current operations");
			MessageDialog.openError(getShell(), "Export Current Operations", "Could not write " + file + ":\n\n" + e.getMessage());
		}
	}

	private static Document toDocument(ExpiringTaskRow row)
	{
		// Strips the internal expired marker, so Details and Export show only the operation's own
		// fields.
		Document document = CommandBuilder.toDocument(row.doc);
		document.remove(ExpiringTaskRow.EXPIRED_FIELD);
		return document;
	}

	// state ----------------------------------------------------------------

	@Override
	public String getDatabaseName()
	{
		return database.isEmpty() ? null : database;
	}

	@Override
	public String getCollectionName()
	{
		return collection.isEmpty() ? null : collection;
	}

	/**
	 * What reopening the tab needs: its connection and namespace.
	 */
	public TabDescriptorBase getState()
	{
		// Only the namespace goes into the map; saveState is called on the descriptor before it is
		// returned.
		Map map = new LinkedHashMap();
		map.put("database", database);
		map.put("collection", collection);
		TaskMonitorTabFactory state = new TaskMonitorTabFactory(map);
		saveState(state);
		return state;
	}

	/**
	 * The namespace the view is limited to when "only namespace" is on; empty strings when none.
	 */
	final class Namespace
	{
		String getDatabase()
		{
			return database;
		}

		String getCollection()
		{
			return collection;
		}
	}
}
