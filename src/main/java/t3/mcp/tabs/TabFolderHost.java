/*
 * Installs itself once on a TabFolder and follows every tab shown in it. track registers each new
 * document tab with TabContextRegistry, deregisters it on dispose and asks ActiveTabTracker to
 * refresh. Markers stored with setData under this class's name on the folder, each container and
 * each tab content make sure each is handled once. Selection and focus listener factories are
 * remembered, so containers and tabs that appear later get the same listeners as those present at
 * registration.
 */
package t3.mcp.tabs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Control;

import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.DocumentTab;
import t3.utils.swt.tabs.FocusListenerFactory;
import t3.utils.swt.tabs.HoverCanvas;
import t3.utils.swt.tabs.TabContainer;
import t3.utils.swt.tabs.TabFolder;
import t3.utils.swt.tabs.TabHost;

/**
 * A window's tab area as the MCP side sees it: every document tab shown there is registered with the
 * {@link TabContextRegistry} (and deregistered when it closes), and the {@link ActiveTabTracker} follows its
 * selection and focus.
 */
public final class TabFolderHost implements TabHost
{
	private final TabFolder folder;
	/**
	 * Kept for containers and tab contents that show up after a factory is registered.
	 */
	private final List<HoverCanvas> selectionFactories = new ArrayList<>();
	private final List<FocusListenerFactory> focusFactories = new ArrayList<>();

	private TabFolderHost(final TabFolder folder)
	{
		this.folder = folder;
	}

	/** Tracks the tabs of the folder (once per folder); null-safe. */
	public static void install(final TabFolder folder)
	{
		// The setData marker makes a second install on the same folder a no-op.
		if (folder == null || folder.isDisposed() || folder.getData(TabFolderHost.class.getName()) != null)
			return;
		TabFolderHost host = new TabFolderHost(folder);
		folder.setData(TabFolderHost.class.getName(), host);
		// Tabs already open are tracked before the tab listener is added, so none is missed.
		for (ClosableTab tab : folder.getTabs())
			host.track(tab);
		folder.addTabListener(host::track);
		ActiveTabTracker.getInstance().setHost(host);
	}

	@Override
	public DocumentTab getSelectedTab()
	{
		// A disposed folder has no selected tab.
		TabContainer container = folder.isDisposed() ? null : folder.getActiveContainer();
		return container == null ? null : container.getActiveTab();
	}

	@Override
	public void registerSelectionListener(final HoverCanvas factory)
	{
		selectionFactories.add(factory);
		for (TabContainer container : folder.getContainers())
			addSelectionListener(container, factory);
	}

	@Override
	public void registerFocusListener(final FocusListenerFactory factory)
	{
		focusFactories.add(factory);
		for (ClosableTab tab : folder.getTabs())
			addFocusListener(tab.getContent(), factory);
	}

	/** A tab was shown: registers its content and follows its container and focus. */
	private void track(final ClosableTab tab)
	{
		DocumentTab content = tab.getContent();
		if (content == null)
			return;
		if (content.getData(TabFolderHost.class.getName()) != null)
		{
			// shown again: only the active tab changed
			ActiveTabTracker.getInstance().refresh();
			return;
		}
		content.setData(TabFolderHost.class.getName(), Boolean.TRUE);
		TabContextRegistry.getInstance().register(content);
		content.addDisposeListener(e -> {
			TabContextRegistry.getInstance().deregister(content);
			// once the folder has selected the next tab, or none
			content.getDisplay().asyncExec(ActiveTabTracker.getInstance()::refresh);
		});
		TabContainer container = tab.getOwner();
		// Selection listeners go on the container, so they are added once per container however
		// many tabs it holds.
		if (container != null && container.getData(TabFolderHost.class.getName()) == null)
		{
			container.setData(TabFolderHost.class.getName(), Boolean.TRUE);
			for (HoverCanvas factory : selectionFactories)
				addSelectionListener(container, factory);
		}
		// Focus listeners, by contrast, are added to each new tab's content.
		for (FocusListenerFactory factory : focusFactories)
			addFocusListener(content, factory);
		ActiveTabTracker.getInstance().refresh();
	}

	private static void addSelectionListener(final TabContainer container, final HoverCanvas factory)
	{
		// Disposed containers are skipped.
		if (!container.isDisposed())
			container.addSelectionListener(factory.create(container));
	}

	private static void addFocusListener(final Control content, final FocusListenerFactory factory)
	{
		if (content != null && !content.isDisposed())
			content.addFocusListener(factory.create(content));
	}
}
