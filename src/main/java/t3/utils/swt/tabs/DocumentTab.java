package t3.utils.swt.tabs;

import java.util.UUID;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection;
import t3.utils.tabs.TabDescriptorBase;

/**
 * Content of a tab in the main window's document area: knows the connection it works on, the tab item that shows
 * it, and restores its connection when a saved session is reopened.
 */
public class DocumentTab extends Composite
{
	private static final String CONNECTION_ID_KEY = "connectionId";

	private Connection connection;
	private UUID connectionId;
	private String titlePrefix = "";
	private boolean initialized;
	protected boolean restoring;

	public DocumentTab(Composite parent, int style)
	{
		this(parent, style, null);
	}

	public DocumentTab(Composite parent, int style, Connection connection)
	{
		super(parent, style);
		setConnection(connection);
	}

	// connection -----------------------------------------------------------

	public Connection getConnection()
	{
		return connection;
	}

	/**
	 * A null connection keeps the id of the previous one, so a restored tab still knows what it belonged to.
	 */
	public void setConnection(Connection connection)
	{
		this.connection = connection;
		if (connection != null)
			this.connectionId = connection.getId();
	}

	/**
	 * The id of the tab's connection, also while that connection isn't open (e.g. right after a restore).
	 */
	public UUID getConnectionId()
	{
		return connection != null ? connection.getId() : connectionId;
	}

	public boolean isReadOnly()
	{
		return connection != null && connection.getConfig().isReadOnly();
	}

	/**
	 * Brings the tab's header and actions up to date after its connection changed.
	 */
	public void updateConnectionState()
	{
		refreshState();
		refreshActions();
	}

	// lifecycle ------------------------------------------------------------

	/**
	 * Called once the subclass has built its controls; later calls do nothing.
	 */
	public void initialize()
	{
		if (initialized || isDisposed())
			return;
		initialized = true;
		refreshState();
		refreshActions();
	}

	/**
	 * Marks the tab as being rebuilt from a saved state until restoreConnection hands it its connection.
	 */
	public void beginRestore()
	{
		restoring = true;
	}

	public boolean isRestoring()
	{
		return restoring;
	}

	/**
	 * Reopens the connection saved in the state in the background, then sets it on the tab and passes it to
	 * onConnected on the UI thread. Nothing is called when the state has no connection or it can't be opened.
	 */
	public void restoreConnection(TabDescriptorBase state, Consumer<Connection> onConnected)
	{
		Object savedId = state == null ? null : state.get(CONNECTION_ID_KEY);
		if (savedId == null)
		{
			restoring = false;
			return;
		}
		UUID id = savedId instanceof UUID ? (UUID) savedId : UUID.fromString(savedId.toString());
		connectionId = id;
		Display display = getDisplay();
		Thread thread = new Thread(() ->
		{
			Connection restored = null;
			try
			{
				restored = AppWindow.getInstance().getMongoApp().connect(id, false);
			}
			catch (Exception e)
			{
				Logger.warn(e, "Could not reopen connection {} for a restored tab", id);
			}
			final Connection result = restored;
			display.asyncExec(() ->
			{
				restoring = false;
				if (isDisposed() || result == null)
					return;
				setConnection(result);
				onConnected.accept(result);
				updateConnectionState();
			});
		}, "restore-tab-connection");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Writes what every tab saves: the id of its connection.
	 */
	protected void saveState(TabDescriptorBase state)
	{
		UUID id = getConnectionId();
		if (id != null)
			state.put(CONNECTION_ID_KEY, id.toString());
	}

	// tab item -------------------------------------------------------------

	/**
	 * The tab item showing this content, looked up in the open tab folders; null once the tab is closed.
	 */
	public ClosableTab getTabItem()
	{
		for (DocumentTabFolder folder : DocumentTabFolder.getAll())
		{
			if (folder.isDisposed())
				continue;
			for (ClosableTab tab : folder.getTabs())
			{
				if (tab.getContent() == this)
					return tab;
			}
		}
		return null;
	}

	public String getDisplayName()
	{
		ClosableTab tab = getTabItem();
		return tab != null ? tab.getText() : "";
	}

	public String getTitlePrefix()
	{
		return titlePrefix;
	}

	/**
	 * Text shown in front of the tab's title, e.g. "SQL " for SQL query tabs.
	 */
	public void setTitlePrefix(String titlePrefix)
	{
		this.titlePrefix = titlePrefix == null ? "" : titlePrefix;
	}

	/**
	 * A tab folder shows only its selected tab's content, so visibility tells whether this tab is in front.
	 */
	public boolean isSelectedTab()
	{
		return !isDisposed() && isVisible();
	}

	public boolean isParentAvailable()
	{
		return getParent() != null && !getParent().isDisposed();
	}

	public boolean isClosable()
	{
		return true;
	}

	/**
	 * True when the tab holds edits that closing or replacing its content would lose.
	 */
	public boolean isUnsaved()
	{
		return false;
	}

	/**
	 * Asks before unsaved content is thrown away; without unsaved content there is nothing to ask.
	 */
	public boolean canReplaceContent()
	{
		return !isUnsaved() || MessageDialog.openQuestion(getShell(), "Discard Changes",
			"The content of '" + getDisplayName() + "' has unsaved changes. Discard them?");
	}

	/**
	 * Asks the user whether the tab may close; a tab without unsaved work closes without asking.
	 */
	public boolean confirmClose()
	{
		return !isUnsaved() || MessageDialog.openQuestion(getShell(), "Close Tab",
			"Close '" + getDisplayName() + "'? Changes that weren't saved will be lost.");
	}

	/**
	 * The tab (or one of its controls) got the focus: the main window's toolbar and menus follow it.
	 */
	public void onFocusGained()
	{
		refreshActions();
	}

	// refresh --------------------------------------------------------------

	/**
	 * Lays the tab's controls out again after its content changed.
	 */
	/** Lays out the tab's content again (after parts were shown or hidden). */
	public void refreshLayout()
	{
		if (!isDisposed())
			layout(true, true);
	}

	/**
	 * Brings the tab's views and the main window's actions up to date after its content changed.
	 */
	public void refreshViews()
	{
		refreshState();
		refreshActions();
	}

	public void refreshState()
	{
		if (isDisposed())
			return;
		layout(true, true);
		redraw();
	}

	/**
	 * Lets the main window update its toolbar and menus when this tab is the one in front.
	 */
	public void refreshActions()
	{
		if (restoring || !isSelectedTab())
			return;
		AppWindow window = AppWindow.getInstance();
		if (window != null)
			window.refreshActiveTab();
	}

	// saved editor and view state -------------------------------------------

	private final java.util.Map<String, t3.utils.editor.text.JsonTextEditor> stateEditors = new java.util.LinkedHashMap<>();

	/**
	 * Registers an editor of the tab: the tab's saved state keeps its text and caret under the key.
	 */
	protected void setupHintsEditor(t3.utils.editor.text.JsonTextEditor editor, String key)
	{
		stateEditors.put(key, editor);
		editor.addDisposeListener(e -> stateEditors.remove(key));
	}

	/** Saves the tab's title and title prefix. */
	protected void saveTabState(TabDescriptorBase state)
	{
		state.put("titlePrefix", titlePrefix);
		ClosableTab item = getTabItem();
		if (item != null && !item.isDisposed())
			state.put("title", item.getText());
	}

	/** Saves the text and caret of each registered editor. */
	protected void saveEditorState(TabDescriptorBase state)
	{
		stateEditors.forEach((key, editor) ->
		{
			if (editor.isDisposed())
				return;
			state.put(key + ".text", editor.getText());
			state.put(key + ".caret", editor.getTextWidget().getCaretOffset());
		});
	}

	/** Puts back the text and caret of each registered editor. */
	protected void restoreEditorState(TabDescriptorBase state)
	{
		stateEditors.forEach((key, editor) ->
		{
			Object text = state.get(key + ".text");
			if (text == null || editor.isDisposed())
				return;
			editor.setText(text.toString());
			Object caret = state.get(key + ".caret");
			if (caret instanceof Number number)
				editor.getTextWidget().setCaretOffset(Math.min(number.intValue(), editor.getText().length()));
		});
	}

	/** Saves the weights of the tab's split panes, in the order they appear. */
	protected void saveViewState(TabDescriptorBase state)
	{
		java.util.List<org.eclipse.swt.custom.SashForm> sashes = new java.util.ArrayList<>();
		collectSashes(this, sashes);
		for (int i = 0; i < sashes.size(); i++)
		{
			java.util.List<Integer> weights = new java.util.ArrayList<>();
			for (int weight : sashes.get(i).getWeights())
				weights.add(weight);
			state.put("view.sash" + i, weights);
		}
	}

	/** Puts back the weights saved by saveViewState where the panes still match. */
	protected void restoreViewState(TabDescriptorBase state)
	{
		java.util.List<org.eclipse.swt.custom.SashForm> sashes = new java.util.ArrayList<>();
		collectSashes(this, sashes);
		for (int i = 0; i < sashes.size(); i++)
		{
			if (!(state.get("view.sash" + i) instanceof java.util.List<?> saved))
				continue;
			int[] weights = saved.stream().mapToInt(w -> ((Number) w).intValue()).toArray();
			if (weights.length == sashes.get(i).getWeights().length)
				sashes.get(i).setWeights(weights);
		}
	}

	private static void collectSashes(Composite parent, java.util.List<org.eclipse.swt.custom.SashForm> into)
	{
		for (Control child : parent.getChildren())
		{
			if (child instanceof org.eclipse.swt.custom.SashForm sash)
				into.add(sash);
			if (child instanceof Composite composite)
				collectSashes(composite, into);
		}
	}

	// helpers for subclasses -----------------------------------------------

	/**
	 * Children take the tab's background instead of their own default one.
	 */
	protected void prepare(Composite composite)
	{
		composite.setBackgroundMode(SWT.INHERIT_FORCE);
	}

	/**
	 * Converts a size given for a 96 dpi screen to this screen's pixels.
	 */
	protected int scale(int pixels)
	{
		return Math.round(pixels * getDisplay().getDPI().x / 96f);
	}

	/**
	 * Runs the task later on the UI thread, unless the control is gone by then.
	 */
	public void runAsync(Control control, Runnable task)
	{
		if (control == null || control.isDisposed())
			return;
		control.getDisplay().asyncExec(() ->
		{
			if (!control.isDisposed())
				task.run();
		});
	}

	public void runAsync(org.eclipse.jface.viewers.Viewer viewer, Runnable task)
	{
		runAsync(viewer.getControl(), task);
	}

	public void runAsync(Runnable task)
	{
		runAsync(this, task);
	}

	/**
	 * Runs the task on the UI thread once the events now queued (e.g. the layout of a restored tab) are handled,
	 * unless the tab is gone by then.
	 */
	public void runWhenReady(Runnable task)
	{
		runAsync(this, task);
	}

	/**
	 * Whether the tab may be refreshed now: it is shown and not being rebuilt from a saved state.
	 */
	public boolean canRefresh()
	{
		return !isDisposed() && !restoring;
	}

	/**
	 * Runs the task on the UI thread and waits for it, unless this tab is gone.
	 */
	public void runSync(Runnable task)
	{
		if (isDisposed())
			return;
		getDisplay().syncExec(() ->
		{
			if (!isDisposed())
				task.run();
		});
	}
}
