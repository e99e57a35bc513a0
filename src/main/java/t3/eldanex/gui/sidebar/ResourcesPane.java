/*
 * A sidebar section that lists the user's resources in a ResourceTreePanel, with a loading panel
 * stacked behind the tree and a toolbar whose buttons depend on feature flags. initContent fills
 * the toolbar and initActions builds the stacked content. After that, the tree reports selection
 * changes back through updateButtonStates. refreshResources shows the spinner, requests fresh
 * sharing data and refreshes the tree, then a worker thread brings the tree back after at least
 * one second. Tree-root notifications whose two arguments are both null update the refresh tooltip
 * with a timestamp. Split weights and pane visibility are written to AppSettings and saved on
 * every change.
 */
package t3.eldanex.gui.sidebar;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import t3.n.cache.SharedFolderCache;
import t3.sharing.team.SharingNotifier;
import app.explorer.tree.HashedNode;
import app.explorer.tree.ResourceTreePanel;
import app.explorer.tree.TreeRoot;
import app.utils.FeatureFlag;
import app.utils.NamedThread;
import app.utils.gui.SpinnerStyle;
import app.utils.gui.SpinnerFactory;
import app.utils.gui.ProgressSpinner;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.ThemeDefaults;
import t3.utils.settings.AppSettings;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.time.TimeFormat;
import t3.utils.widgetids.ToolItemIdRegistry;

public class ResourcesPane extends SidebarSection {

  /**
   * The key under which setWeights stores the split weights and getWeights reads them back.
   */
  private final String paneSizeKey = "myResourcesPaneSize";

  ResourceTreePanel tree;
  /**
   * The time of the last refresh, shown in the refresh tooltip; each null/null notification
   * replaces it with the current time.
   */
  protected Instant lastUpdated = Instant.now();
  /**
   * Starts empty, so the refresh button has no tooltip text until the first null/null
   * notification.
   */
  protected String refreshTooltip = "";
  protected ToolItem refreshItem;
  protected ToolItem manageAccessItem;
  private ToolItem addSharedFolderItem;
  private ToolItem addRepoItem;

  private ProgressSpinner spinner;
  private Composite loadingPanel;

  // observer methods
  final BiConsumer notificationListener = (BiConsumer<HashedNode, String>) this::onNotification;

  public ResourcesPane(Composite parent, int style, AppWindow appWin) {
    super(parent, style, appWin);
    // Attaches the notification listener only if the tree and its root already exist at this
    // point; otherwise nothing is registered.
    registerTreeListener();
  }

  @Override
  public String getTitle() {
    return "My resources";
  }

  @Override
  public void initContent() {
    // Toolbar items are added in this order: the repository button, then the shared-folder and
    // manage-access buttons, then refresh, which is always present and always last.
    if (FeatureFlag.GIT_INTEGRATION.isEnabled()) {
      addRepoButton();
    }

    // Only add the add shared folder button if Team Sharing is enabled
    if (FeatureFlag.TEAM_SHARING.isEnabled()) {
      addSharedFolderButton();

      manageAccessItem = new ToolItem(toolBar, SWT.PUSH);
      manageAccessItem.setToolTipText("Manage members rights for the folder");
      manageAccessItem.setImage(IconRegistry.get(IconKey.ManageAccessFolder));
      ToolItemIdRegistry.register(toolBar, Map.of(manageAccessItem, "MY_RESOURCES_MANAGE_ACCESS_BUTTON"));
      manageAccessItem.addSelectionListener(new ManageAccessListener(this));
      // Starts disabled; updateButtonStates enables it once a shared folder is selected in the
      // tree.
      manageAccessItem.setEnabled(false);

      layoutToolBar();
    }

    addRefreshItem();
  }

  private void addRefreshItem() {
    refreshItem = new ToolItem(toolBar, SWT.PUSH);
    refreshItem.setToolTipText(refreshTooltip);
    refreshItem.setImage(IconRegistry.get(IconKey.Refresh));
    refreshItem.addSelectionListener(new RefreshResourcesListener(this));
    layoutToolBar();
  }

  private void addSharedFolderButton() {
    addSharedFolderItem = new ToolItem(toolBar, SWT.PUSH);
    addSharedFolderItem.setToolTipText("Add a new shared folder");
    addSharedFolderItem.setImage(IconRegistry.get(IconKey.EldeRexAddFolder));
    ToolItemIdRegistry.register(toolBar, Map.of(addSharedFolderItem, "MY_RESOURCES_ADD_SHARED_FOLDER_BUTTON"));
    addSharedFolderItem.addSelectionListener(new ResourcePaneHelpListener(this));
    layoutToolBar();
  }

  private void addRepoButton() {
    addRepoItem = new ToolItem(toolBar, SWT.PUSH);
    addRepoItem.setToolTipText("Add a new local repository");
    addRepoItem.setImage(IconRegistry.get(IconKey.GitSharingFolder));
    ToolItemIdRegistry.register(toolBar, Map.of(addRepoItem, "MY_RESOURCES_ADD_LOCAL_REPO_BUTTON"));
    addRepoItem.addSelectionListener(new AddRepoListener(this));
    layoutToolBar();
  }

  private void onNotification(HashedNode node, String s) {
    // Only the null/null form does anything, and refreshResources sends that form itself; a
    // notification with any non-null argument is ignored here.
    if ((node == null) && (s == null)) {
      // The update runs through SwtUtils.runSafely with refreshItem as the target widget, and only
      // when team sharing is enabled. The resulting tooltip is the fixed text, a line break, then
      // TimeFormat's rendering of the current instant.
      SwtUtils.runSafely(
          refreshItem, () -> {
            if (FeatureFlag.TEAM_SHARING.isEnabled()) {
              if (lastUpdated != null) {
                lastUpdated = Instant.now();
                refreshTooltip = "Refresh the My Resources pane\nLast updated: ";
                refreshTooltip = refreshTooltip + TimeFormat.format(lastUpdated);
              }
              refreshItem.setToolTipText(refreshTooltip);
              Logger.debug("Server refreshed from the notification server.");
            }
          });
    }
  }

  public void refresh() {
    // Reloads the tree in place, without the loading panel or the sharing data requests that
    // refreshResources makes.
    tree.reload();
  }

  final void refreshResources() {
    // The display is captured here so the worker thread can post back to it later. This must run
    // on the UI thread, where getCurrent returns the active display rather than null.
    Display d = Display.getCurrent();
    // Puts the loading panel on top of the stack before the slow calls start.
    contentLayout.topControl = loadingPanel;
    getBody().layout(true, true);
    spinner.start();
    // The start time that the worker thread uses to keep the spinner visible for at least one
    // second.
    long start = System.currentTimeMillis();
    if (FeatureFlag.TEAM_SHARING.isEnabled()) {
      SharingNotifier.INSTANCE.retrieveInvitationsAndNotify();
      SharingNotifier.INSTANCE.retrieveQuickSharesAndNotify();
      // The shared-folder cache is marked outdated first, then refetched on a common-pool thread
      // so the fetch does not hold up the UI thread.
      SharedFolderCache.INSTANCE.setCacheOutdated();
      CompletableFuture.runAsync(SharedFolderCache.INSTANCE::getSharedFolders);
    }
    // The tree is refreshed while the loading panel is still on top.
    tree.refreshTree();

    // update the refresh tooltip
    onNotification(null, null);

    (new NamedThread(
        () -> {
          long end = System.currentTimeMillis();
          long duration = end - start;
          // For example, a refresh that took 300 ms sleeps for 700 ms, and one that took 1500 ms
          // does not sleep at all; an interrupt only cuts the wait short.
          if (duration < 1000) {
            try {
              Thread.sleep(1000 - duration);
            } catch (InterruptedException e) {
              Logger.debug("refresh animation interrupted in My resource tree.");
            }
          }
          // If the display closed in the meantime, the UI update is skipped; otherwise the spinner
          // is stopped and the tree is put back on top on the UI thread.
          if (!d.isDisposed()) {
            d.asyncExec(
                () -> {
                  spinner.stop();
                  showLoadingPanel(false);
                });
          }
        }, "refresh resource pane thread")).start();
  }

  // event handler
  public void registerTreeListener() {
    // getTreeNotifier returns null until the tree and its root exist, so calling this before
    // initActions registers nothing.
    if (getTreeNotifier() != null) {
      getTreeNotifier().addListener(notificationListener);

      if (tree != null) {
        // The listener is removed when the tree is disposed, so the tree root stops calling
        // onNotification once the tree is gone.
        tree.addDisposeListener(
            event -> {
              if (getTreeNotifier() != null) {
                getTreeNotifier().removeListener(notificationListener);
              }
            });
      }
    }
  }

  @Override
  public void initActions() {

    // A StackLayout shows only its topControl, which lets the loading panel and the tree share the
    // content area.
    contentLayout = new StackLayout();
    if (getContent() != null) {
      getContent().setLayout(contentLayout);
    }

    // The loading panel is built before the tree, and showLoadingPanel(false) then puts the tree
    // on top.
    buildLoadingPanel(getContent());
    buildTree(getContent());

    showLoadingPanel(false);
  }

  public void updateButtonStates() {
    if (tree != null) {
      // The tree calls this method as its selection callback, so these button states follow every
      // selection change.
      boolean isGitItemSelected = tree.isGitItemSelected();
      HashedNode sharedFolder = tree.getSelectedSharedFolder();

      if (manageAccessItem != null) {
        // Enabled only when a shared folder is selected. The tooltip says "view" when the selected
        // folder's canManage is false, and "manage" otherwise, including when nothing is selected.
        manageAccessItem.setEnabled(sharedFolder != null);
        manageAccessItem.setToolTipText(
            (sharedFolder != null) && !sharedFolder.canManage()
                ? "View members rights for the folder"
                : "Manage members rights for the folder");
      }

      // Both add buttons are disabled while a git item is selected; an item remains null when its
      // feature flag is off.
      SwtUtils.setControlEnabled(addSharedFolderItem, !isGitItemSelected);
      SwtUtils.setControlEnabled(addRepoItem, !isGitItemSelected);
    }
  }

  private void buildLoadingPanel(Composite parent) {
    loadingPanel = new Composite(parent, SWT.NONE);
    loadingPanel.setLayout(GridLayoutBuilder.create().build());
    loadingPanel.setLayoutData(GridDataBuilder.create().grab(true, true).align(SWT.FILL, SWT.FILL).build());

    // center wrapper holds the spinner + text vertically centered
    Composite wrapper = new Composite(loadingPanel, SWT.NONE);
    // The wrapper fills horizontally but is centered vertically, and it stacks the spinner above
    // the wrapping text.
    wrapper.setLayout(GridLayoutBuilder.create().marginWidth(0, 0).marginHeight(0, 8).build());
    wrapper.setLayoutData(GridDataBuilder.create().grab(true, true).align(SWT.FILL, SWT.CENTER).build());

    // spinner holder, horizontal centered
    Composite spinnerHolder = new Composite(wrapper, SWT.NONE);
    spinnerHolder.setLayout(GridLayoutBuilder.create().marginWidth(0, 0).build());
    spinnerHolder.setLayoutData(GridDataBuilder.create().grab(true, false).align(SWT.CENTER, SWT.CENTER).build());

    // A 16x16 spinner; refreshResources starts it, and the worker thread's UI callback stops it.
    spinner = SpinnerFactory.create(spinnerHolder, SWT.NONE, SpinnerStyle.Spinner16x16);

    // loading text
    Composite textHolder = new Composite(wrapper, SWT.NONE);
    textHolder.setLayout(GridLayoutBuilder.create().marginWidth(0, 0).marginHeight(0, 0).build());
    textHolder.setLayoutData(GridDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.FILL).build());

    Label loadingText = new Label(textHolder, SWT.WRAP);
    loadingText.setText("Updating latest resources. This operation may take a few seconds.");
    loadingText.setLayoutData(GridDataBuilder.create().align(SWT.CENTER, SWT.CENTER).grab(true, false).build());
  }

  private void buildTree(Composite parent) {
    // updateButtonStates becomes the tree's callback. The theme backgrounds below are applied
    // later, through asyncExec on the tree's display.
    tree = new ResourceTreePanel(appWindow, parent, this::updateButtonStates);

    // update backgrounds to match theme
    tree.getDisplay().asyncExec(() -> {
      // header
      SwtUtils.setBackgroundColor(headerArea, ThemeDefaults.defaultBackground());
      SwtUtils.setBackgroundColor(getTitleBar(), ThemeDefaults.defaultBackground());
      SwtUtils.setBackgroundColor(titleLabel, ThemeDefaults.defaultBackground());
      //toolbar
      SwtUtils.setBackgroundColor(getToolBarHolder(), ThemeDefaults.defaultBackground());
      SwtUtils.setBackgroundColor(toolBar, ThemeDefaults.defaultBackground());
      SwtUtils.applyBackground(toolBar, ThemeDefaults.defaultBackground(), new Class[]{ToolBar.class});
      // tree
      SwtUtils.setBackgroundColor(tree, Theme.color("primary-background", Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND)));
    });

    tree.setLayoutData(GridDataBuilder.create().align(GridData.FILL, GridData.FILL).grab(true, true).build());
  }

  private void showLoadingPanel(boolean show) {
    if (show) {
      // The change takes effect only after getBody().layout, which is skipped when the body is
      // unavailable.
      contentLayout.topControl = loadingPanel;
    } else {
      contentLayout.topControl = tree;
    }

    // skip the layout when the body is unavailable
    if (SwtUtils.isUnavailable(getBody())) {
      return;
    }

    getBody().layout(true, true);
  }

  public TreeRoot getTreeNotifier(){
    // Returns null when the tree is not built yet or has no root, so every caller checks the
    // result before using it.
    if (tree != null && tree.getTreeRoot() != null){
      return tree.getTreeRoot();
    }
    return null;
  }

  @Override
  public void setVisible(boolean visible) {
    super.setVisible(visible);
    // Each visibility change is written to settings and saved right away.
    AppSettings.getInstance().setPaneVisible(visible);
    AppSettings.getInstance().save();
  }

  @Override
  public int[] getWeights() {
    // Stored weights take precedence; the superclass weights serve as the default when none are
    // stored.
    return AppSettings.getInstance().layoutStore().getIntArray(paneSizeKey, super.getWeights());
  }

  @Override
  public void setWeights(int[] weights) {
    super.setWeights(weights);

    // The new weights are stored under paneSizeKey and saved right after every change.
    AppSettings.getInstance().layoutStore().putIntArray(paneSizeKey, weights);
    AppSettings.getInstance().save();
  }

}
