/*
 * Sidebar section that lists background operations in an OperationsTree backed by an
 * OperationsModel. Its toolbar holds cancel, show-log, reveal, remove-one, remove-all and pop-out
 * buttons. initContent must run before initActions, because initActions creates the model and tree
 * and attaches listeners that switch those buttons on and off. The model's run callback passes
 * each operation's payload to AppWindow's getMongoApp().run. Split weights persist under a fixed
 * settings key.
 */
package t3.eldanex.gui.sidebar;

import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.eldanex.gui.AppWindow;
import app.utils.Platform;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.settings.AppSettings;
import t3.utils.operations.Operation;
import t3.utils.operations.OperationsModel;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.ThemeManager;
import t3.utils.operations.view.ActionGroup;
import t3.utils.operations.view.ActionRegistry;
import t3.utils.operations.view.OperationsTree;

public class OperationsPane extends SidebarSection {

	private final String paneSizeKey = "operationsPaneSize";
	/**
	 * These ToolItems are package-private so that OperationsListener and the other listener
	 * classes in this package can enable or disable them.
	 */
	ToolItem cancelItem;
	ToolItem showLogItem;
	ToolItem revealItem;
	ToolItem removeOneItem;
	ToolItem removeAllItem;
	private ToolItem popOutItem;
	OperationsModel operationsModel;
	OperationsTree operationsTree;
	private boolean locked;

	public OperationsPane(Composite parent, int style, AppWindow appWindow) {
		super(parent, style, appWindow);
	}

	@Override
	public String getTitle() {
		return "Operations";
	}

	@Override
	public void initContent() {
		cancelItem = new ToolItem(toolBar, SWT.PUSH);
		cancelItem.setToolTipText("Cancel operation");
		cancelItem.setImage(IconRegistry.getImage(IconKey.Cancel));
		// Most buttons start disabled; the selection, refresh and model listeners enable them
		// later.
		cancelItem.setEnabled(false);
		cancelItem.addSelectionListener(new CancelListener(this));

		layoutToolBar();

		showLogItem = new ToolItem(toolBar, SWT.PUSH);
		showLogItem.setToolTipText("Show status log");
		showLogItem.setEnabled(false);
		showLogItem.setImage(IconRegistry.getImage(IconKey.ShowStatusLog));
		showLogItem.addSelectionListener(new ShowStatusLogListener(this));

		SwtUtils.addSeparator(toolBar, 10, false);

		revealItem = new ToolItem(toolBar, SWT.PUSH);
		revealItem.setToolTipText(Platform.isMac() ? "Reveal in Finder" : "Open in File Explorer");
		revealItem.setEnabled(false);
		revealItem.setImage(IconRegistry.getImage(IconKey.FilePicker));
		revealItem.addSelectionListener(new RevealListener(this));

		layoutToolBar();

		removeOneItem = new ToolItem(toolBar, SWT.PUSH);
		removeOneItem.setToolTipText("Remove one finished operation");
		removeOneItem.setEnabled(false);
		removeOneItem.setImage(IconRegistry.getImage(IconKey.Broom));

		layoutToolBar();

		removeAllItem = new ToolItem(toolBar, SWT.PUSH);
		removeAllItem.setToolTipText("Remove all finished operations");
		// When initContent runs before initActions, getTree() is still null, so this button starts
		// disabled until OperationsListener.onAdded enables it.
		removeAllItem.setEnabled(getTree() != null && !getTree().isEmpty());
		removeAllItem.setImage(IconRegistry.getImage(IconKey.BroomMultiple));
		removeAllItem.addSelectionListener(new ClearSelectionListener(this));

		layoutToolBar();

		popOutItem = new ToolItem(toolBar, SWT.PUSH);
		popOutItem.setToolTipText("Pop out into full tab");
		popOutItem.setImage(IconRegistry.getImage(IconKey.OpenInTab));
		popOutItem.addSelectionListener(new ExpandCollapseListener(this));

		layoutToolBar();

		ActionRegistry.register(toolBar, new ActionGroup(cancelItem, showLogItem, revealItem,
				removeOneItem, removeAllItem, popOutItem));
		// The remove-one listener is attached only after the whole group is registered with
		// ActionRegistry, while the other buttons get their listeners when they are created.
		bindRemoveOneListener();
	}

	private void bindRemoveOneListener() {
		removeOneItem.addSelectionListener(new RemoveOneListener(this));
	}

	@Override
	public void initActions() {
		// This call assigns operationsTree, which every later line in this method dereferences.
		createOperationsView(getBody());

		// Theming is posted with asyncExec so it runs after the current event; the tree falls back
		// to the system widget background when the theme has no primary-background colour.
		operationsTree.getDisplay().asyncExec(() -> {

			SwtUtils.applyTheme(headerArea, ThemeManager.getCurrentTheme());
			SwtUtils.applyTheme(getTitleBar(), ThemeManager.getCurrentTheme());
			SwtUtils.applyTheme(titleLabel, ThemeManager.getCurrentTheme());
			SwtUtils.applyTheme(getToolBarHolder(), ThemeManager.getCurrentTheme());
			SwtUtils.applyTheme(toolBar, ThemeManager.getCurrentTheme());
			SwtUtils.applyBackground(toolBar, ThemeManager.getCurrentTheme(), ToolBar.class);

			SwtUtils.applyTheme(operationsTree, Theme.getColor(
					"primary-background", Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND)));
		});
		operationsTree.addListener(new CollectionInfo(this));

		getModel().addListener(new OperationsListener(this));

		// Each refresh disables cancel and enables show-log if a row is selected; show-log is
		// never disabled here when nothing is selected.
		operationsTree.addRefreshCallback(() -> {
			if (SwtUtils.isNullOrDisposed(cancelItem)) {
				return;
			}
			SwtUtils.runSafely(() -> {
				cancelItem.setEnabled(false);
			});
			SwtUtils.runSafely(() -> getSelectedOperation().ifPresent(step -> {
				showLogItem.setEnabled(true);
			}));
		});
	}

	public OperationsTree createOperationsView(Composite parent) {

		// Each call replaces both operationsModel and operationsTree with new objects. Only
		// SidebarChangeListener and the selection-cleared listener are attached here; the
		// listeners added in initActions stay on the first model and tree.
		operationsModel =
				new OperationsModel(operation -> AppWindow.getInstance().getMongoApp().run(operation.getPayload()));
		operationsModel.addListener(new SidebarChangeListener(this));
		operationsTree = new OperationsTree(parent, operationsModel);
		operationsTree.setLayoutData(
				GridDataBuilder.create().withSpacing(4, 4).withGrab(true, true).build());

		operationsModel.addView(operationsTree);
		operationsTree.addSelectionClearedListener(event -> {
			// The four buttons are cleared only when no row remains selected, and remove-all is
			// left unchanged.
			if (operationsTree.getSelected() == null) {

				cancelItem.setEnabled(false);
				showLogItem.setEnabled(false);
				revealItem.setEnabled(false);
				removeOneItem.setEnabled(false);
			}
		});

		return operationsTree;
	}

	public Optional<Operation> getSelectedOperation() {
		return Optional.ofNullable(operationsTree.getSelected());
	}

	public Optional<Operation> getLastOperation() {
		return Optional.ofNullable(operationsTree.getLastOperation());
	}

	public OperationsModel getModel() {
		return operationsModel;
	}

	public OperationsTree getTree() {
		return operationsTree;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public boolean isLocked() {
		return locked;
	}

	@Override
	public void setVisible(boolean visible) {
		// A disposed tree is rebuilt in the body before the section becomes visible.
		if (operationsTree.isDisposed()) {
			createOperationsView(getBody());
		}
		super.setVisible(visible);
	}

	@Override
	public int[] getWeights() {
		return AppSettings.getInstance().getLayoutStore().get(paneSizeKey, super.getWeights());
	}

	@Override
	public void setWeights(int[] weights) {
		super.setWeights(weights);
		AppSettings.getInstance().getLayoutStore().put(paneSizeKey, weights);
		AppSettings.getInstance().save();
	}

	private boolean accepts(Operation operation) {
		return getTree().accepts(operation);
	}

}
