/*
 * Shows pages of query-result documents in tree, table or JSON views, with a paging toolbar, a
 * page-size combo, a status bar with progress and cancel, and a read-only lock toggle. Results
 * reach onResult, their documents are buffered in pageModel, and loadPage turns one slice of that
 * buffer into a numbered DocumentContainer for viewContainer; goToPage serves a page from the
 * buffer when it can and otherwise calls showPage. Long-running actions share one protocol:
 * setStatus marks the view busy and disables controls, the started request becomes activeRequest,
 * and onOperationFinished clears the flags on the UI thread, runs pending actions, hides the
 * progress bar and restores the controls. While busy, warnIfBusy turns new actions away. Field and
 * document edits start through documentOps with this view as listener, and its callbacks patch the
 * buffer and the views or report errors, while query text, skip, limit, count requests and the
 * reload after refresh are hooks with empty defaults here.
 */
package t3.utils.docsview;

import app.utils.docsview.CopyMode;
import app.utils.docsview.ColumnResizeListener;
import app.utils.docsview.DocumentState;
import app.utils.docsview.ChangeKind;
import app.utils.docsview.CollectionView;
import app.utils.docsview.CopyFormat;
import app.utils.docsview.DocumentOperations;
import app.utils.docsview.QueryRequest;
import app.utils.docsview.ContextMenuBuilder;
import app.utils.docsview.DocsTableView;
import app.utils.docsview.DocsViewPanel;
import app.utils.docsview.DocsViewType;
import app.utils.docsview.FollowReferenceDialog;
import com.google.common.base.Strings;
import com.mongodb.client.result.UpdateResult;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TimerTask;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.lang3.text.StrBuilder;
import org.apache.commons.math3.util.Pair;
import org.bson.Document;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.history.model.HistoryContext;
import app.utils.Feature;
import app.utils.Features;
import app.utils.connman.ConnectionPolicies;
import app.utils.document.ArrayField;
import app.utils.document.DocumentContainer;
import app.utils.document.FieldNode;
import app.utils.document.DocumentField;
import app.utils.document.FieldType;
import app.utils.document.ObjectField;
import app.utils.gui.GridLayouts;
import t3.utils.gui.dialogs.Dialogs;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.parsing.JsonParseException2;
import t3.utils.settings.AppSettings;
import t3.utils.settings.ShortcutChangeListener;
import t3.utils.settings.view.DocumentViewMode;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory;

/**
 * DocumentsViewHost contains the main UI and logic for displaying a list of
 * JSON documents. It delegates document operations, e.g. insertion and editing, to
 * the document operations helper object.
 */
public abstract class DocumentsViewHost extends t3.utils.swt.widgets.DataViewComposite
  implements app.utils.ProgressReporter, app.utils.UiThreadExecutor, ColumnResizeListener,
  DocumentEditListener, DocumentActions {

  /**
   * Access to application-wide services.
   */
  protected final t3.utils.app.AppProxy appProxy;
  /**
   * Hosting MongoDB database name
   */
  public String database;
  /**
   * Hosting MongoDB database collection name
   */
  public String collection;

  /**
   * Result of the last query, or null.
   */
  protected app.utils.QueryResult currentResult = null;

  /**
   * Composite that holds the toolbar and page size combo box.
   */
  protected Composite toolbarComposite;
  /**
   * Toolbar that contains the pagination navigation buttons.
   */
  protected ToolBar navToolBar;
  /**
   * Holds the separator items of the navigation toolbar.
   */
  protected List toolBarControls;
  /**
   * Holds the "Show first page of results" toolbar button
   */
  protected ToolItem firstPageItem;
  /**
   * Holds the "Show previous page of results" toolbar button
   */
  protected ToolItem prevPageItem;
  /**
   * Holds the "Show next page of results" toolbar button
   */
  protected ToolItem nextPageItem;
  /**
   * Combo box for the number of documents shown per page.
   */
  protected Combo pageSizeCombo;
  /**
   * Label displaying the range of documents currently shown
   */
  protected Label rangeLabel;
  /**
   * Left-aligned cell of the toolbar row, laid out with a single column by createStatusControls.
   */
  protected Composite leftComposite;
  /**
   * Takes all remaining width of the toolbar row; its layout comes from configureLayout, which has
   * zero columns unless overridden.
   */
  protected Composite rightComposite;
  /**
   * Contains combo widget that switches between different view modes
   */
  protected Combo viewTypeCombo;
  /**
   * Presents contextual view options
   */
  protected ToolItem viewOptionsItem;
  /**
   * Toolbar that holds the view options item.
   */
  protected ToolBar viewOptionsToolBar;
  /**
   * Number of results to show on a page
   */
  public int pageSize = AppSettings.getInstance().getDefaultPageSize();
  /**
   * Separator placed left of the page size combo box
   */
  protected Label pageSizeLeftLabel;
  /**
   * Separator placed right of the page size combo box
   */
  protected Label pageSizeRightLabel;
  /**
   * Label for showing different status information, e.g. the count of documents on the
   * current page.
   */
  protected Label statusLabel;
  /**
   * Timer to show paging query durations
   */
  protected app.utils.gui.QueryTimerLabel queryTimer;
  /**
   * Timer task of a pending operation, cancelled when the operation finishes.
   */
  protected TimerTask pendingTask;
  /**
   * How long the last finished paging query needed to execute.
   */
  protected Duration queryDuration;
  /**
   * Local time of the last finished paging query.
   */
  protected LocalDateTime queryTime;
  /**
   * Composite that wraps the progress bar.
   */
  protected Composite progressComposite;
  /**
   * Shows the progress of the running operation
   */
  protected ProgressBar progressBar = null;
  /**
   * Toolbar with the cancel button of the status bar.
   */
  protected ToolBar statusToolBar;
  /**
   * Composite that wraps the status bar.
   */
  protected Composite statusComposite;
  /**
   * Count widget where the document number can be displayed or
   * a count operation can be triggered
   */
  protected app.utils.gui.CountWidget countWidget;
  /**
   * ViewContainer holds the tree, table or JSON view.
   */
  public DocsViewPanel viewContainer;
  /**
   * Label placed above the view container when the tree view is not shown.
   */
  protected Label secondaryToolBar;
  /**
   * Helper for importing/exporting/copying/pasting documents and fields
   */
  protected final DocumentOperations documentOps;
  /**
   * Runner for import/export operations
   */
  private final t3.utils.io.exchange.ExchangeRunner exportRunner;
  /**
   * Holds a new operation that was initiated from this instance
   */
  protected t3.utils.operations.Operation operation = null;
  /**
   * The running query request
   */
  private volatile QueryRequest activeRequest = null;
  /**
   * Keeps track of the last query that loaded a result from the database.
   */
  protected t3.utils.query.model.Query lastQuery = null;
  /**
   * Helper for managing background operations
   */
  protected t3.utils.operations.OperationManager operationRunner = null;
  /**
   * Preference keys which trigger a color refresh of the views on change.
   */
  private static final List watchedPreferenceKeys = Arrays.asList(new String[]{"showTypeIconsTableView",
    "showTypeIconsTreeView", "showTypeColorsTableView", "showTypeColorsTreeView", "tableViewColorDefinitions",
    "treeViewColorDefinitions", "editorColorDefinitions"});
  /**
   * Shared lookup of the target collections of object-id references.
   */
  protected static final OptionsPanelBase referenceResolver = new OptionsPanelBase();
  /**
   * These images are null until createControls calls loadButtonImages, so code that reads them
   * must run after the controls are built.
   */
  public Image blankImage = null;
  public Image copyImage = null;
  protected Image duplicateImage = null;
  public Image pasteImage = null;
  /**
   * Image to use for operation cancel
   */
  protected Image cancelImage = null;
  /**
   * True while this view is loading results from the db
   */
  protected boolean loading = false;
  /**
   * True while the UI waits for a response from the server.
   */
  protected boolean awaitingResult = false;
  /**
   * Whether an operation is running.
   */
  protected boolean busy = false;
  /**
   * Whether a document count is currently shown in the status label
   */
  protected boolean showingCount = false;
  /**
   * Whether the query of the finishing request is remembered as last query
   */
  protected boolean enabledState = true;
  /**
   * Thread which pauses before showing the progress bar.
   */
  protected Thread delayedStatusThread = null;
  /**
   * Counter which lets a delayed status presentation detect that it is outdated.
   */
  protected int statusGeneration = 0;
  /**
   * Text to use as status when the progress bar appears.
   */
  protected String statusText = "";
  protected FocusAdapter focusHandler = new ComboFocusListener(this);
  /**
   * Created and filled in createViewControls; updateViewMenu calls it without a null check, so
   * view switches and color refreshes that reach updateViewMenu need the view controls to exist
   * first.
   */
  ViewOptionsMenu viewMenuController;
  /**
   * Field initializers run with the final runtime type already known, so the pattern check sees
   * the concrete subclass; for hosts that are not a CollectionView this stays null and
   * buildContextMenu adds nothing.
   */
  private final ContextMenuBuilder contextMenuHandler = this instanceof CollectionView view ? new ContextMenuBuilder(view) : null;
  /**
   * Handles deletion and editing of the selected documents and fields; deleteDocuments,
   * editFieldValue, editSelected and editSelectedRaw only forward to it.
   */
  private final FieldEditActions fieldEditor = new FieldEditActions(this);
  /**
   * String converter for BSON data
   */
  protected app.utils.JsonFormatter jsonFormatter;
  /**
   * Buffers the loaded documents and serves pages from them.
   */
  protected PageModel pageModel = new PageModel();
  /**
   * Documents that have been added to the collection manually. They are not
   * part of the current result set and are left out when counting the documents
   * of the current page.
   */
  protected List addedDocuments = new ArrayList<>();
  /**
   * Holds the current 0-based document offset for the page shown
   */
  protected int pageOffset = 0;
  /**
   * Read by showLoadedResult to decide whether freshly loaded results are expanded; setAutoExpand
   * also passes the value to the table view.
   */
  private boolean autoExpand = true;
  /**
   * Turns the done and total counts of a progress update into the text appended to statusText in
   * updateProgress.
   */
  private app.utils.ProgressFormatter progressFormatter = new app.utils.ProgressFormatter();
  private ToolItem findItem;
  /**
   * Points to the ToolItem that allows to toggle read-only lock.
   */
  protected ToolItem readOnlyItem = null;
  /**
   * List of items that are disabled when the read-only lock is on.
   */
  private final List readOnlyDependentItems = new ArrayList<>();
  /**
   * Child windows to dispose when the host is disposed
   */
  protected final Map childWindows = new HashMap<>();
  /**
   * Open json viewers, so that only one viewer is shown per document
   */
  protected final Map jsonViewers = new HashMap<>();
  /**
   * When true, isReadOnly reports true whatever the superclass lock says; applyReadOnlyDefault
   * sets it when the find projection excludes _id and clears it otherwise.
   */
  private boolean readOnlyDisabled = false;
  /**
   * Opens the JSON editor window once openJsonEditor has fetched the current version of a
   * document.
   */
  private final TreeCallbacks documentJsonEditor = new TreeCallbacks(this);
  /**
   * Actions to run when an operation finishes
   */
  private final List pendingActions = new ArrayList<>();
  /**
   * Reset by submitDocument before each insert; the insert callback shows the failure dialog only
   * while it is false, so one submission of many documents reopens the dialog once.
   */
  private boolean insertErrorShown;
  /**
   * Lets installShellTracker register its move listener a single time, however often it is called.
   */
  private boolean listenerInstalled = false;

  protected DocumentsViewHost(Composite parent, int style, t3.utils.app.AppProxy appProxy) {
    this(parent, style, appProxy, appProxy.getJsonFormatter());
  }

  protected DocumentsViewHost(Composite parent, int style, t3.utils.app.AppProxy appProxy,
                              app.utils.JsonFormatter jsonFormatter) {
    super(parent, style, null);
    cancelImage = IconRegistry.get(IconKey.Cancel);
    this.appProxy = appProxy;
    this.jsonFormatter = jsonFormatter;
    // The factory receives this host, so the operations it creates can report back through this
    // view's listener and progress methods.
    documentOps = appProxy.getDocumentOperationsFactory().create(this);
    exportRunner = appProxy.getExchangeRunner();
    // Any change to one of the watched preference keys repaints both document views with the
    // current color definitions.
    ShortcutChangeListener listener = changedKeys -> {
      if (watchedPreferenceKeys.stream().anyMatch(changedKeys::contains)) {
        applyColorSettings();
      } else if (changedKeys.contains("editorColorDefinitions")) {
        refreshViewOptions();
      }
    };
    AppSettings preferences = AppSettings.getInstance();
    // The listener is removed again in onDisposed, so the settings singleton does not keep calling
    // into a disposed view.
    preferences.addChangeListener(listener);
    addDisposeListener(event -> onDisposed(preferences, listener));
  }

  /**
   * Tree colors come from the theme settings and table colors from the application settings; the
   * guard covers change events that arrive before the view container exists or after it was
   * disposed.
   */
  private void applyColorSettings() {
    if (!hasViewContainer()) {
      return;
    }
    t3.utils.prefs.theme.ThemeSettings theme = t3.utils.prefs.theme.ThemeSettings.getInstance();
    viewContainer.getTreeView().setColorDefinitions(theme.getTreeViewColors().getDefinitions());
    viewContainer.getTableView().setColorDefinitions(AppSettings.getInstance().getTableViewColors().getDefinitions());
    viewContainer.getTreeView().refreshColors();
    viewContainer.getTableView().refreshColors();
    updateViewMenu();
  }

  private void refreshViewOptions() {
    if (!hasViewContainer()) {
      return;
    }
    updateViewMenu();
  }

  private boolean hasViewContainer() {
    return viewContainer != null && !viewContainer.isDisposed();
  }

  /**
   * Cleans up in this order: closes editor and viewer windows, drops the settings listener, leaves
   * the operation manager, releases an open cursor and finally cancels a request that is still
   * loading.
   */
  private void onDisposed(AppSettings preferences, ShortcutChangeListener listener) {
    for (t3.utils.json.JsonEditorWindow window : (Collection<t3.utils.json.JsonEditorWindow>) childWindows.values()) {
      window.getShell().dispose();
    }
    for (t3.utils.json.JsonViewerWindow viewer : (Collection<t3.utils.json.JsonViewerWindow>) jsonViewers.values()) {
      viewer.getShell().dispose();
    }
    preferences.removeChangeListener(listener);
    if (operationRunner != null) {
      operationRunner.unregister(this);
    }
    // clearResults also empties the page buffer and the added-documents list before closing the
    // cursor.
    if (hasOpenCursor()) {
      clearResults();
    }
    // Only a request that is still loading is cancelled; a finished request needs no cancel call.
    if (getActiveRequest() != null && loading) {
      appProxy.cancel(getActiveRequest());
    }
  }

  /**
   * Lets the child windows follow moves of the application window. Skipped on Ubuntu Wayland.
   *
   * @param notifier source of the move events
   */
  public void installShellTracker(t3.utils.swt.widgets.ShellMoveNotifier notifier) {
    // The tracker is skipped only on Ubuntu Wayland under Linux; a null notifier or an already
    // installed listener also skips it.
    if ((!app.utils.Platform.isLinux() || !app.utils.Platform.isUbuntuWayland()) && notifier != null
      && !listenerInstalled) {
      // On each move of the main shell, JSON viewers and editors are moved along; on Linux the
      // shell is also forced active and the windows are positioned once more after the event.
      notifier.addMoveListener((source, event) -> {
        Shell shell = event.getWidget().getShell();
        if (app.utils.Platform.isLinux()) {
          SwtUtils.forceActive(shell);
        }
        jsonViewers.values().forEach(viewer -> ((t3.utils.json.JsonViewerWindow) viewer).moveWithParent(shell));
        childWindows.values().forEach(window -> ((t3.utils.json.JsonEditorWindow) window).moveWithParent(shell));
        if (app.utils.Platform.isLinux()) {
          repositionWindowsLater();
        }
      });
      listenerInstalled = true;
    }
  }

  /**
   * Posts one WindowRelocator per viewer and editor window to that window's display, so the
   * relocation runs after the current move event has been handled.
   */
  private void repositionWindowsLater() {
    Consumer consumer = (Consumer<Window>) window -> window.getShell().getDisplay()
      .asyncExec(new WindowRelocator(this, window));
    jsonViewers.values().forEach(consumer);
    childWindows.values().forEach(consumer);
  }

  /**
   * Any of the superclass lock, the projected-out id check or readOnlyDisabled makes the view
   * read-only.
   */
  @Override
  public boolean isReadOnly() {
    return super.isReadOnly() || isIdProjectedOut() || readOnlyDisabled;
  }

  @Override
  public boolean isClosable() {
    return super.isClosable();
  }

  /**
   * Captures session, target, server, host and client details for the current connection, database
   * and collection into a fresh context for history entries.
   */
  @Override
  public HistoryContext createHistoryContext() {
    HistoryContext context = new HistoryContext();
    context.setSession(t3.history.context.ContextCapture.session());
    context.setTarget(t3.history.context.ContextCapture.target(getConnection(), getDatabase(), getCollection()));
    context.setServer(t3.history.context.ContextCapture.server(getConnection()));
    context.setHost(t3.history.context.ContextCapture.host(getConnection()));
    context.setClient(t3.history.context.ContextCapture.client(getConnection()));
    return context;
  }

  @Override
  public t3.utils.paths.SelectionPath getSelectionPath() {
    return null;
  }

  /**
   * @return true iff the read-only state of the connection is disabled for this view.
   */
  public boolean isReadOnlyDisabled() {
    return readOnlyDisabled;
  }

  public void setReadOnlyDisabled(boolean readOnlyDisabled) {
    this.readOnlyDisabled = readOnlyDisabled;
  }

  /**
   * Turns the read-only lock on if the document id is projected out of the current query.
   */
  public void applyReadOnlyDefault() throws JsonParseException2 {
    // Only find queries are checked; other query kinds and a null query leave readOnlyDisabled as
    // it was.
    t3.utils.query.model.Query query = getQuery();
    if (query instanceof t3.utils.query.model.FindQuery) {
      if (ProjectionChecks.excludesId(((t3.utils.query.model.FindQuery) query).getProjection())) {
        // The toolbar toggle is synced only when the lock turns on; clearing the flag leaves the
        // toggle showing its previous state.
        setReadOnlyDisabled(true);
        syncReadOnlyItem();
      } else {
        setReadOnlyDisabled(false);
      }
    }
  }

  /**
   * Informs the user that the read-only default of the connection has been disabled manually.
   */
  public void showReadOnlyDefaultNotice() {
    showNotice(new NoticeInfo(
      "This connection is set to read-only by default but read-only has been manually disabled.\n\n"
        + "Any change, update, or deletion will be applied to the database.",
      "Read_only_lock"));
  }

  /**
   * Informs the user that the documents will not be editable, as the document id is
   * projected out in the query.
   */
  public void showIdExcludedNotice() {
    showNotice(new NoticeInfo(
      "This collection is set to read-only by default as document id is projected out.\n\n"
        + "Any change, update, or deletion will not be available.",
      "Read_only_lock_id_excluded"));
  }

  /**
   * Shows a single OK button together with a toggle tied to the notice's preference key.
   */
  private void showNotice(NoticeInfo notice) {
    Dialogs.openWithToggle(getShell(), "Attention", notice.message(), 2, notice.preferenceKey(),
      new String[]{IDialogConstants.OK_LABEL}, 0, -1);
  }

  /**
   * Lets the UI elements respect the read-only state.
   *
   * @param settings settings to use
   * @param mode     whether the notice is shown
   */
  protected void applyReadOnlyState(ReadOnlySettings settings, NoticeMode mode) {
    // Without the read-only lock feature nothing changes, neither the lock state nor the dependent
    // items.
    if (!Features.hasFeature(Feature.READ_ONLY_LOCK)) {
      return;
    }
    // The notice condition is evaluated before setReadOnly, so it uses the read-only state the
    // view had before these settings were applied.
    if (!mode.isSilent() && getConnection() != null && getConnection().getConfig().isReadOnlyLock()
      && isReadOnly()) {
      showReadOnlyDefaultNotice();
    }
    // Dependent items follow isReadOnly after the change, so readOnlyDisabled or a projected-out
    // id keeps them disabled even when the settings unlock.
    setReadOnly(settings.isReadOnly());
    readOnlyDependentItems.forEach((Consumer<ToolItem>) item -> SwtUtils.setEnabled(item, !isReadOnly()));
  }

  /**
   * Mirrors the combined isReadOnly state onto the toggle item and its icon; a missing or disposed
   * item is skipped.
   */
  final void syncReadOnlyItem() {
    if (!SwtUtils.isDisposed(readOnlyItem)) {
      readOnlyItem.setSelection(isReadOnly());
      updateReadOnlyIcon();
    }
  }

  /**
   * Lets the UI elements respect the given read-only state.
   *
   * @param settings settings to use
   */
  protected void setReadOnlyState(ReadOnlySettings settings) {
    // Unlike applyReadOnlyState, this only changes the widgets from the given settings and does
    // not change the view's lock state.
    if (!SwtUtils.isDisposed(readOnlyItem)) {
      readOnlyItem.setSelection(settings.isReadOnly());
      updateReadOnlyIcon();
    }
    readOnlyDependentItems.forEach((Consumer<ToolItem>) item -> {
      if (!SwtUtils.isDisposed(item)) {
        SwtUtils.setEnabled(item, !settings.isReadOnly());
      }
    });
  }

  /**
   * Adds items that can only be used when the read-only lock is off
   */
  protected void addReadOnlyItems(ToolItem... items) {
    // Items are appended without a duplicate check; a duplicate is just enabled or disabled twice.
    for (ToolItem item : items) {
      readOnlyDependentItems.add(item);
    }
  }

  /**
   * enabledState decides whether setActiveRequest keeps the finishing request's query as
   * lastQuery; it is reset to true once that request is cleared.
   */
  protected void setEnabledState(EnabledState state) {
    enabledState = state.isEnabled();
  }

  /**
   * Creates a find toolbar item in the supplied tool-bar.
   *
   * @param bar the tool-bar to add the find tool-bar item to.
   * @return the created find toolbar item.
   */
  protected ToolItem createFindItem(ToolBar bar) {
    findItem = new ToolItem(bar, SWT.PUSH);
    findItem.setImage(IconRegistry.get(IconKey.InTableSearch));
    t3.utils.keybinding.ShortcutUtils.applyTooltipWithoutSuffix(findItem, "Find Value",
      t3.utils.keybinding.ShortcutAction.FIND_REPLACE_OPEN_FIND);
    findItem.addSelectionListener(new FindItemListener(this));
    findItem.setEnabled(false);
    return findItem;
  }

  /**
   * Creates a read-only toggle toolbar item in the supplied tool-bar.
   *
   * @param bar the tool-bar to add the toggle button to.
   * @return the created read-only toolbar item, or null if the feature is not available.
   */
  protected ToolItem createReadOnlyItem(ToolBar bar) {
    // Returns null when the feature is off, so callers must allow for a missing item; a second
    // call replaces the earlier item after a warning.
    if (!Features.isEnabled(Feature.READ_ONLY_LOCK)) {
      return null;
    }
    if (!SwtUtils.isDisposed(readOnlyItem)) {
      Logger.warn("ReadOnlyLock ToolItem already exists. Disposing old one");
      readOnlyItem.dispose();
    }
    readOnlyItem = new ToolItem(bar, SWT.CHECK);
    readOnlyItem.setSelection(isReadOnly());
    readOnlyItem.addSelectionListener(new ReadOnlyToggleListener(this, bar));
    // The toggle starts disabled; updateToolbarState enables it unless the connection enforces
    // read-only.
    readOnlyItem.setEnabled(false);
    updateReadOnlyIcon();
    return readOnlyItem;
  }

  /**
   * The selection state picks both the lock image and the tooltip, so the icon always reflects
   * what a click would change.
   */
  private void updateReadOnlyIcon() {
    if (SwtUtils.isDisposed(readOnlyItem)) {
      return;
    }
    if (readOnlyItem.getSelection()) {
      readOnlyItem.setImage(IconRegistry.get(IconKey.LockLocked));
      readOnlyItem.setToolTipText("LOCKED, click to unset read-only status");
    } else {
      readOnlyItem.setImage(IconRegistry.get(IconKey.LockUnlocked));
      readOnlyItem.setToolTipText("UNLOCKED, click to set read-only status");
    }
  }

  /**
   * The order matters: toolbarComposite is a grid whose children fill its cells in creation order,
   * and addListeners needs the page buttons and the page-size combo to exist.
   */
  protected void createControls(Composite parent) {
    createToolBar(parent);
    createPageSizeControls();
    createStatusControls();
    createViewControls();
    addListeners();
    loadButtonImages();
  }

  private void createToolBar(Composite parent) {
    toolbarComposite = new Composite(parent, SWT.NONE);
    // Nine columns hold the nav toolbar, left separator, page-size combo, right separator, range
    // label, left composite, right composite, view-type combo and view-options toolbar, in that
    // order.
    toolbarComposite.setLayout(
      GridLayoutBuilder.create().columns(9).equalWidth(false).margins(5, 0).spacing(5, 5).build());
    toolbarComposite.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
    navToolBar = (ToolBar) WidgetFactory.NAV_TOOLBAR.create(toolbarComposite);
    navToolBar.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(false, false).build());
    // Collects the separator items so applyToolbarBackground can recolor their controls later.
    toolBarControls = new ArrayList<>();
    createPageButtons();
  }

  private void createPageSizeControls() {
    pageSizeLeftLabel = SwtUtils.createSeparator(toolbarComposite,
      GridDataBuilder.createPlain().hint(8, 16).align(SWT.CENTER, SWT.CENTER).grab(false, false).build());
    pageSizeCombo = (Combo) WidgetFactory.PAGE_SIZE_COMBO.create(toolbarComposite);
    pageSizeCombo.addVerifyListener(new t3.utils.input.NumericVerifier());
    // Inserts the current pageSize in sorted position when it is not a preset. With presets 10,
    // 50, 100 and pageSize 30 the items become 10, 30, 50, 100; a pageSize equal to a preset fails
    // the strict comparisons and is not added twice.
    int previous = -1;
    for (int size : PageModel.PAGE_SIZES) {
      if (previous < pageSize && pageSize < size) {
        pageSizeCombo.add("" + pageSize);
      }
      pageSizeCombo.add("" + size);
      previous = size;
    }
    // A pageSize larger than the last preset, e.g. 500 after 100, is appended at the end.
    if (pageSize > previous) {
      pageSizeCombo.add("" + pageSize);
    }
    // Sized to three text heights, which is enough for short numbers without stretching the
    // toolbar.
    pageSizeCombo.setLayoutData(GridDataBuilder.createPlain().align(SWT.FILL, SWT.CENTER)
      .hint(3 * pageSizeCombo.getTextHeight(), SWT.DEFAULT).build());
    pageSizeCombo.setText("" + pageSize);
    pageSizeCombo.setToolTipText("Sets the number of documents to show per page");
    pageSizeCombo.setEnabled(false);
    pageSizeRightLabel = SwtUtils.createSeparator(toolbarComposite,
      GridDataBuilder.createPlain().hint(8, 16).align(SWT.CENTER, SWT.CENTER).grab(false, false).build());
  }

  private void createStatusControls() {
    rangeLabel = new Label(toolbarComposite, SWT.NONE);
    rangeLabel.setLayoutData(GridDataBuilder.createPlain().align(SWT.FILL, SWT.CENTER).build());
    leftComposite = new Composite(toolbarComposite, SWT.NONE);
    leftComposite.setLayoutData(GridDataBuilder.create().align(SWT.LEFT, SWT.CENTER).grab(false, false).build());
    leftComposite.setLayout(GridLayouts.withColumns(1));
    rightComposite = new Composite(toolbarComposite, SWT.NONE);
    rightComposite.setLayoutData(GridDataBuilder.createPlain().grab(true, false).build());
    configureLayout(rightComposite);
  }

  /**
   * Enter writes a clamped value back into the combo and reloads from the current offset with the
   * new size, while plain typing only updates pageSize so the text is not rewritten mid-edit.
   */
  private void addListeners() {
    firstPageItem.addSelectionListener(new FirstPageListener(this));
    prevPageItem.addSelectionListener(new PrevPageListener(this));
    nextPageItem.addSelectionListener(new NextPageListener(this));
    pageSizeCombo.addSelectionListener(new PageSizeSelectionListener(this));
    pageSizeCombo.addFocusListener(new PageSizeFocusListener(this));
    t3.utils.keybinding.ShortcutTable binding = new t3.utils.keybinding.ShortcutTable();
    // Runs applyPageSizeInput first so goToPage already sees the new page size.
    binding.bindKey(SWT.CR).bindRunnable(() -> {
      applyPageSizeInput(PageSizeWriteBack.WRITE_BACK);
      goToPage(pageOffset, pageSize);
    });
    pageSizeCombo.addKeyListener(t3.utils.keybinding.KeyListeners.createKeyListener(binding));
    pageSizeCombo.addModifyListener(event -> applyPageSizeInput(PageSizeWriteBack.LEAVE_ALONE));
  }

  private void loadButtonImages() {
    blankImage = IconRegistry.get(IconKey.Blank);
    copyImage = IconRegistry.get(IconKey.Copy);
    duplicateImage = IconRegistry.get(IconKey.Duplicate);
    pasteImage = IconRegistry.get(IconKey.Paste);
  }

  /**
   * Adds the secondary bar above the view container.
   *
   * @param composite parent of the new bar.
   */
  protected void addSecondaryBar(Composite composite) {
    // viewContainer must already exist, because the label is moved directly above it in the
    // parent's child order.
    secondaryToolBar = SwtUtils.createSecondaryLabel(composite);
    secondaryToolBar.moveAbove(viewContainer);
  }

  /**
   * Shows the secondary bar for all views except the tree view.
   *
   * @param composite parent of the view container.
   */
  protected void bindViewChange(Composite composite) {
    // The bar is created on demand for table and JSON views and disposed for the tree view; the
    // parent is relaid out in both cases so the freed or used space is updated.
    viewContainer.onViewChanged(() -> {
      DocsViewType viewType = viewContainer.getViewType();
      fireStateChanged();
      if (viewType == DocsViewType.TREE) {
        if (!SwtUtils.isDisposed(secondaryToolBar)) {
          secondaryToolBar.dispose();
          secondaryToolBar = null;
          composite.layout(true, true);
        }
      } else if (SwtUtils.isDisposed(secondaryToolBar)) {
        addSecondaryBar(composite);
        composite.layout(true, true);
      }
    });
  }

  /**
   * Creates the paging buttons of the navigation toolbar.
   */
  protected void createPageButtons() {
    // Builds first, separator, previous, separator, next; every button starts disabled until a
    // result enables navigation.
    firstPageItem = new ToolItem(navToolBar, SWT.PUSH);
    firstPageItem.setImage(IconRegistry.get(IconKey.FirstPage));
    firstPageItem.setToolTipText("Show first page of results");
    firstPageItem.setEnabled(false);
    toolBarControls.add(SwtUtils.addSeparator(navToolBar, 4));
    prevPageItem = new ToolItem(navToolBar, SWT.PUSH);
    prevPageItem.setImage(IconRegistry.get(IconKey.PrevPage));
    prevPageItem.setToolTipText("Show previous page of results");
    prevPageItem.setEnabled(false);
    toolBarControls.add(SwtUtils.addSeparator(navToolBar, 4));
    nextPageItem = new ToolItem(navToolBar, SWT.PUSH);
    nextPageItem.setImage(IconRegistry.get(IconKey.NextPage));
    nextPageItem.setToolTipText("Show next page of results");
    nextPageItem.setEnabled(false);
  }

  /**
   * Sets the layout manager of the given composite.
   *
   * @param composite to place new layout manager on
   */
  protected void configureLayout(Composite composite) {
    // A zero-column grid places its children by the layout's own rules; subclasses override this
    // to lay out the right composite differently.
    composite.setLayout(GridLayoutBuilder.createPlain().columns(0).build());
  }

  public void setPageSizeEnabled(boolean enabled) {
    if (!SwtUtils.isDisposed(pageSizeCombo)) {
      pageSizeCombo.setEnabled(enabled);
    }
  }

  /**
   * Advances by the number of documents actually shown, excluding manually added ones: offset 20
   * with 20 shown moves to 40 even if pageSize was changed meanwhile.
   */
  protected void goToNextPage() {
    goToPage(pageOffset + getShownCount(), pageSize);
  }

  /**
   * The new offset is clamped at zero: offset 15 with pageSize 20 goes to 0, and offset 0 does
   * nothing.
   */
  protected void goToPreviousPage() {
    if (pageOffset == 0) {
      return;
    }
    goToPage(Math.max(0, pageOffset - pageSize), pageSize);
  }

  protected void setPageSizeText(int size) {
    pageSizeCombo.setText(Integer.toString(size));
  }

  /**
   * Sets the page size from the combo box text. Falls back to the configured page size
   * if the text is no number.
   */
  private void applyPageSizeInput(PageSizeWriteBack writeBack) {
    // Non-numeric text falls back to the connection's page size, or the global default without a
    // connection; the result then passes the same minimum check.
    int value;
    try {
      value = Integer.parseInt(pageSizeCombo.getText());
    } catch (NumberFormatException e) {
      if (getConnection() != null) {
        value = getConnection().getConfig().getPageSize();
      } else {
        value = AppSettings.getInstance().getDefaultPageSize();
      }
    }
    // Values below one become 1, e.g. "0" gives 1; the combo text is corrected only in write-back
    // mode, so typing is not interrupted.
    if (value < 1) {
      value = 1;
      if (writeBack.writesBack()) {
        pageSizeCombo.setText("" + value);
      }
    }
    pageSize = value;
    fireStateChanged();
  }

  protected void createViewControls() {
    // Items follow DocsViewType.values() in order, which lets setViewTypeSelection select by
    // ordinal.
    viewTypeCombo = (Combo) WidgetFactory.VIEW_TYPE_COMBO.create(toolbarComposite);
    viewTypeCombo.setItems(Arrays.stream(DocsViewType.values()).map(DocsViewType::getLabel)
      .toArray(String[]::new));
    viewTypeCombo.select(0);
    viewTypeCombo.setData("@@_3T_COMPONENT_ID_@@", "COLLECTION_VIEW_RESULTS_VIEW_TYPE_BUTTON");
    viewTypeCombo.setEnabled(false);
    viewOptionsToolBar = (ToolBar) WidgetFactory.FLAT_TOOLBAR.create(toolbarComposite);
    viewOptionsToolBar.setLayoutData(
      GridDataBuilder.create().align(SWT.CENTER, SWT.CENTER).span(1, 1).grab(false, true).build());
    viewOptionsItem = new ToolItem(viewOptionsToolBar, SWT.PUSH);
    viewOptionsItem.setImage(IconRegistry.get(IconKey.CogWheel));
    t3.utils.widgetids.ToolItemIdRegistry.register(viewOptionsToolBar, Map.of(viewOptionsItem, "DV_TOOLBAR_BUTTON_VIEW_OPTIONS"));
    viewTypeCombo.addSelectionListener(new ViewTypeSelectionListener(this));
    viewTypeCombo.setVisibleItemCount(DocsViewType.values().length);
    // The menu's parent is the shell, not this composite, so it is disposed explicitly together
    // with this composite.
    Menu menu = new Menu(getShell(), SWT.POP_UP);
    addDisposeListener(event -> menu.dispose());
    SwtUtils.attachMenu(toolbarComposite, menu);
    // The controller fills the menu now and refreshes it later through updateViewMenu.
    viewMenuController = new ViewOptionsMenu(this);
    viewMenuController.populate(menu);
    menu.addMenuListener(new ViewMenuListener(this));
    viewOptionsItem.addSelectionListener(new ViewOptionsListener(this, menu));
    viewOptionsItem.setEnabled(false);
  }

  /**
   * Only records a telemetry event for a real change; switching the shown view happens elsewhere.
   */
  public final void onViewTypeChanged(DocsViewType viewType) {
    DocsViewType current = viewContainer.getViewType();
    if (current != viewType) {
      t3.utils.telemetry.Telemetry.INSTANCE.logSwitchedViewType(current, viewType);
    }
  }

  private void updateViewMenu() {
    viewMenuController.update();
  }

  /**
   * Selects the given view type in the view type combo.
   *
   * @param type the type of view that should be chosen.
   */
  protected void selectViewType(DocumentViewMode type) {
    // The fixed indices assume the combo lists tree, table and JSON in that order; other modes
    // leave the selection unchanged.
    switch (type) {
      case TREE_VIEW:
        viewTypeCombo.select(0);
        break;
      case TABLE_VIEW:
        viewTypeCombo.select(1);
        break;
      case JSON_VIEW:
        viewTypeCombo.select(2);
        break;
      default:
        break;
    }
  }

  @Override
  public boolean showTreeView(boolean persist) {
    return activateView(ViewSwitch.TREE, Persistence.of(persist));
  }

  @Override
  public boolean showTableView(boolean persist) {
    return activateView(ViewSwitch.TABLE, Persistence.of(persist));
  }

  @Override
  public boolean showJsonView(boolean persist) {
    return activateView(ViewSwitch.JSON, Persistence.of(persist));
  }

  /**
   * Returns false without changing anything while an operation is busy; otherwise the view is
   * shown and the combo and menu are synced.
   */
  private boolean activateView(ViewSwitch requested, Persistence persistence) {
    if (busy) {
      return false;
    }
    // Whether the view changes is computed before show, so the setting is saved only for a real
    // switch and only when persistence was requested.
    boolean changed = !requested.isShowing(viewContainer);
    requested.show(viewContainer);
    setViewTypeSelection(requested.comboView());
    if (changed && persistence.persists()) {
      AppSettings.getInstance().setViewMode(requested.persistedType());
      AppSettings.getInstance().save();
    }
    updateViewMenu();
    return true;
  }

  /**
   * Before the view container exists, the persisted view mode answers this and the two sibling
   * checks.
   */
  public boolean isTreeView() {
    if (viewContainer != null) {
      return viewContainer.isTreeView();
    }
    return AppSettings.getInstance().getViewMode() == DocumentViewMode.TREE_VIEW;
  }

  public boolean isTableView() {
    if (viewContainer != null) {
      return viewContainer.isTableView();
    }
    return AppSettings.getInstance().getViewMode() == DocumentViewMode.TABLE_VIEW;
  }

  public boolean canFilter() {
    if (viewContainer != null) {
      return viewContainer.canFilter();
    }
    return true;
  }

  public boolean isJsonView() {
    if (viewContainer != null) {
      return viewContainer.isJsonView();
    }
    return AppSettings.getInstance().getViewMode() == DocumentViewMode.JSON_VIEW;
  }

  /**
   * @return the type of view which is currently shown.
   */
  public DocumentViewMode currentViewType() {
    // Checks tree, then table, then JSON, and falls back to the saved mode when none of them
    // reports true.
    if (isTreeView()) {
      return DocumentViewMode.TREE_VIEW;
    }
    if (isTableView()) {
      return DocumentViewMode.TABLE_VIEW;
    }
    if (isJsonView()) {
      return DocumentViewMode.JSON_VIEW;
    }
    return AppSettings.getInstance().getViewMode();
  }

  /**
   * Enables the navigation controls.
   *
   * @param enabled if true, the view navigation is available.
   */
  public void setNavigationEnabled(boolean enabled) {
    // Back navigation needs both the enabled flag and an offset above zero; the next button also
    // needs hasNoMorePages to be false.
    boolean backEnabled = enabled && pageOffset > 0;
    setItemEnabled(firstPageItem, EnabledState.of(backEnabled));
    setItemEnabled(prevPageItem, EnabledState.of(backEnabled));
    if (!SwtUtils.isDisposed(nextPageItem)) {
      // Next is computed inline rather than through setItemEnabled because it combines the flag
      // with the last-page check.
      nextPageItem.setEnabled(enabled && !hasNoMorePages());
    }
    setControlEnabled(pageSizeCombo, EnabledState.of(enabled));
    setControlEnabled(countWidget, EnabledState.of(enabled));
  }

  private static void setItemEnabled(ToolItem item, EnabledState state) {
    if (!SwtUtils.isDisposed(item)) {
      item.setEnabled(state.isEnabled());
    }
  }

  private static void setControlEnabled(Control control, EnabledState state) {
    if (!SwtUtils.isDisposed(control)) {
      control.setEnabled(state.isEnabled());
    }
  }

  /**
   * @return true if the current page reaches the end of the buffered documents and the
   * cursor has nothing more to deliver.
   */
  protected boolean hasNoMorePages() {
    // The last shown index is pageOffset + shownCount - 1. The page counts as the last one only
    // when that index reaches the last buffered document and, if there is a result, its
    // cursor is closed. Example: offset 40, 10 shown and 50 buffered gives 49 >= 49.
    boolean result = pageOffset + getShownCount() - 1 >= pageModel.getDocumentCount();
    if (currentResult != null) {
      result = result && !currentResult.isCursorOpen();
    }
    return result;
  }

  /**
   * No result counts as not fully loaded.
   */
  protected boolean isFullyLoaded() {
    return currentResult != null && currentResult.isFullyLoaded();
  }

  /**
   * goToPage calls this when the buffer lacks the requested page; here it only shows what the
   * buffer holds, and overriding hosts can fetch more.
   */
  public void showPage(int offset, int size) {
    loadPage(offset, size);
  }

  /**
   * Empty hook that refresh calls with the current page size and offset.
   */
  public void onPageLoaded(int size, int offset) {}

  /**
   * Removes all buffered documents and closes the result.
   */
  protected void clearResults() {
    // Empties the buffer and added documents before closing the cursor, so no stale page can be
    // served afterwards.
    pageModel.clear();
    addedDocuments.clear();
    closeResult();
  }

  /**
   * Registers the listeners for the views.
   */
  protected void bindViewListeners() {
    viewContainer.getTreeView().addListener(new TreeViewListener(this));
    viewContainer.getTableView().addListener(new TableViewListener(this));
    viewContainer.getJsonView().getContextMenu().addMenuListener(new JsonViewMenuListener(this));
  }

  /**
   * Creates the status bar with the default layout.
   */
  protected void createStatusBar(Composite parent) {
    buildStatusBar(parent, StatusBarLayout.defaults());
  }

  /**
   * Creates the status bar which shows progress and allows cancelling running operations.
   *
   * @param layout specific status bar layout settings.
   */
  protected void buildStatusBar(Composite parent, StatusBarLayout layout) {
    // Rebuilding disposes the previous status bar first, so repeated calls do not stack bars.
    if (statusComposite != null) {
      statusComposite.dispose();
    }
    statusComposite = SwtUtils.createOverlay(parent, 5, layout.marginLeft(), layout.marginTop(),
      layout.marginRight(), layout.marginBottom());
    statusToolBar = (ToolBar) WidgetFactory.FLAT_TOOLBAR.create(statusComposite);
    statusToolBar.setLayoutData(GridDataBuilder.create().align(SWT.BEGINNING, SWT.CENTER).grab(false, false).build());
    ToolItem cancelItem = new ToolItem(statusToolBar, SWT.PUSH);
    cancelItem.setImage(cancelImage);
    // The cancel button stays hidden until showStatusBar reveals it for a running operation.
    statusToolBar.setVisible(false);
    cancelItem.addSelectionListener(new CancelOperationListener(this));
    progressComposite = new Composite(statusComposite, SWT.NONE);
    progressComposite.setLayoutData(
      GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(false, false).build());
    progressComposite.setLayout(GridLayoutBuilder.create().columns(1).equalWidth(false).margins(0, 0)
      .spacing(0, 0).extendedMargins(0, 0, 0, 0).build());
    statusLabel = new Label(statusComposite, SWT.NONE);
    statusLabel.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(true, false).build());
    // The count controls are added only when hasCountSupport is overridden to return true.
    if (hasCountSupport()) {
      createCountControls();
    }
    queryTimer = new app.utils.gui.QueryTimerLabel(statusComposite, SWT.NONE).init();
  }

  /**
   * Adds three grid columns for separator, count widget and separator, placed between the status
   * label and the query timer that is created afterwards.
   */
  private void createCountControls() {
    ((GridLayout) statusComposite.getLayout()).numColumns += 3;
    SwtUtils.createSeparator(statusComposite,
      GridDataBuilder.createPlain().hint(8, 16).align(SWT.CENTER, SWT.CENTER).grab(false, false).build());
    countWidget = new app.utils.gui.CountWidget(statusComposite, SWT.NONE, new CountRequestListener(this));
    countWidget.setLayoutData(GridDataBuilder.createPlain().align(SWT.FILL, SWT.CENTER).grab(false, false).build());
    countWidget.setLayout(GridLayouts.withColumns(1));
    countWidget.setEnabled(false);
    SwtUtils.createSeparator(statusComposite,
      GridDataBuilder.createPlain().hint(8, 16).align(SWT.CENTER, SWT.CENTER).grab(false, false).build());
  }

  /**
   * @return true iff an inline count option should be added to the status bar.
   */
  protected boolean hasCountSupport() {
    return false;
  }

  /**
   * Creates the request that counts the documents of the current query.
   *
   * @param toDialog   if true, the result is presented in a dialog instead of this view.
   * @param onComplete callback to invoke with the request and the document count.
   * @return the request to run, or null.
   */
  protected QueryRequest createCountRequest(boolean toDialog, app.utils.CountCallback onComplete) throws Exception {
    return null;
  }

  /**
   * Runs a new count operation for the current query.
   *
   * @param presentation where to present the result.
   */
  protected void runCount(CountPresentation presentation) {
    // Refused while busy; if creating the request throws, the error is shown and no status or
    // flags change.
    if (warnIfBusy()) {
      return;
    }
    try {
      app.utils.CountCallback callback = (request, count, error) -> handleCountResult(presentation,
        (QueryRequest) request, (Long) count, (Throwable) error);
      // A count shown in a dialog sets enabledState to false, so its query is not kept as
      // lastQuery when the request is cleared.
      enabledState = !presentation.showsDialog();
      setActiveRequest(createCountRequest(presentation.showsDialog(), callback));
    } catch (Exception e) {
      showError(e);
      return;
    }
    setStatus("Counting documents", true, false);
    // loading and awaitingResult are set after setStatus, because setStatus resets loading to
    // false.
    loading = true;
    awaitingResult = true;
  }

  /**
   * Resets the count value.
   */
  protected void clearCount() {
    // Both count methods relayout the status bar because the count text changes the widget's
    // width.
    if (!SwtUtils.isDisposed(countWidget)) {
      countWidget.clear();
      statusComposite.layout(true, true);
    }
  }

  /**
   * Displays the given count value.
   */
  protected void showCount(CountResult count) {
    if (!SwtUtils.isDisposed(countWidget)) {
      countWidget.setCount(count.count());
      statusComposite.layout(true, true);
    }
  }

  protected void onCountCompleted() {}

  /**
   * With an operation manager the progress goes through a newly started managed operation wrapping
   * the sink; without one this view is its own sink.
   */
  private ProgressSink withProgress(ProgressSink sink, Function onMessage, ProgressInfo info) {
    if (operationRunner != null) {
      operation = operationRunner.newOperation().sink(sink).onMessage(onMessage).title(info.title())
        .placement(t3.utils.operations.ProgressPlacement.ADD_PROGRESS_AT_END).details(info.details()).start();
      return operation;
    }
    return this;
  }

  @Override
  public void onProgress(long done, long total) {
    // Progress may be reported from worker threads, so the update is moved onto the UI thread.
    SwtUtils.runOnUi(() -> updateProgress(new ProgressUpdate(done, total)));
  }

  /**
   * Updates are dropped when disposed, when no operation is busy, or before the delayed progress
   * bar exists.
   */
  private void updateProgress(ProgressUpdate update) {
    if (isDisposed()) {
      return;
    }
    // progress updates are ignored while no operation is shown
    if (!busy) {
      return;
    }
    if (progressBar != null && !progressBar.isDisposed()) {
      progressBar.setSelection(app.utils.Percent.of(update.done(), update.total()));
      // Zero done items means the server has not answered yet, so the bar switches to
      // indeterminate with a waiting text.
      if (update.done() == 0L) {
        statusLabel.setText("Waiting for database...");
        setProgressMode(ProgressMode.INDETERMINATE);
        return;
      }
      setProgressMode(ProgressMode.DETERMINATE);
      statusLabel.setText(String.format("%s %s", statusText,
        progressFormatter.format(update.done(), update.total())));
    }
  }

  /**
   * SWT fixes the indeterminate style at creation, so switching mode disposes the bar and creates
   * a new one; an unchanged mode returns early.
   */
  private void setProgressMode(ProgressMode mode) {
    if ((progressBar.getStyle() & SWT.INDETERMINATE) != 0 == mode.isIndeterminate()) {
      return;
    }
    progressBar.dispose();
    progressBar = new ProgressBar(progressComposite,
      mode.isIndeterminate() ? SWT.HORIZONTAL | SWT.INDETERMINATE : SWT.HORIZONTAL);
    progressBar.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, false).build());
    progressComposite.layout(true);
  }

  /**
   * Displays a message in the status bar after a short delay and blocks interaction
   * while the activity runs.
   *
   * @param message the message to display.
   */
  protected void showActivity(String message) {
    showBusy(message, true);
  }

  /**
   * Shows a busy message after a short delay and updates the blocking state.
   *
   * @param message       message to use as status
   * @param indeterminate whether the progress is indeterminate
   */
  protected void showBusy(String message, boolean indeterminate) {
    setStatus(message, indeterminate, true);
  }

  /**
   * Shows the status bar with the given message.
   *
   * @param message       text description of the running activity
   * @param indeterminate whether the progress is indeterminate
   * @param delayed       whether the status bar appears only after a delay
   */
  public void setStatus(String message, boolean indeterminate, boolean delayed) {
    // Also resets showingCount, so the page status text is replaced when the operation finishes.
    if (SwtUtils.isDisposed(this)) {
      return;
    }
    // stop any previous delay as a new activity was triggered
    if (delayedStatusThread != null) {
      delayedStatusThread.interrupt();
    }
    disableControls();
    Display display = getDisplay();
    // Each call takes a new generation number; a delayed presentation carrying an older number is
    // ignored by showStatusBar.
    int generation = ++statusGeneration;
    statusText = message;
    loading = false;
    busy = true;
    showingCount = false;
    if (delayed) {
      Runnable runnable = () -> {
        try {
          Thread.sleep(500L); // quick tasks should not show progress
        } catch (InterruptedException e) {
          return;
        }
        // The interrupt flag is checked after the sleep too, for an interrupt that did not land
        // inside sleep.
        if (Thread.currentThread().isInterrupted()) {
          return;
        }
        // Example: setStatus takes generation 4, the operation finishes after 200 ms and bumps the
        // counter to 5, so the ticket for 4 arriving at 500 ms shows nothing.
        display.asyncExec(() -> showStatusBar(new StatusTicket(generation), ProgressMode.of(indeterminate)));
      };
      delayedStatusThread = new app.utils.NamedThread(runnable, "DelayedStatusPresenter " + generation);
      delayedStatusThread.start();
    } else {
      // Without a delay there is no thread to interrupt later, so the field is cleared.
      delayedStatusThread = null;
      showStatusBar(new StatusTicket(generation), ProgressMode.of(indeterminate));
    }
  }

  /**
   * Shows the status bar unless a newer status has been set meanwhile.
   */
  protected void showStatusBar(StatusTicket ticket, ProgressMode mode) {
    // A ticket from an older generation is ignored, so a finished or replaced operation never
    // reopens the progress bar.
    if (isDisposed()) {
      return;
    }
    if (statusGeneration == ticket.generation()) {
      if (progressBar != null && !progressBar.isDisposed()) {
        progressBar.dispose();
      }
      statusLabel.setText(statusText);
      GridData layoutData = (GridData) progressComposite.getLayoutData();
      // The fixed width is scaled for the display; onOperationFinished sets it back to zero to
      // collapse the bar.
      layoutData.widthHint = SwtUtils.scale(250);
      progressComposite.setLayoutData(layoutData);
      progressComposite.setVisible(true);
      int style = SWT.HORIZONTAL;
      if (mode.isIndeterminate()) {
        style |= SWT.INDETERMINATE;
      }
      progressBar = new ProgressBar(progressComposite, style);
      progressBar.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, false).build());
      // make cancel button visible
      GridData toolBarData = (GridData) statusToolBar.getLayoutData();
      // A width hint of -1 is SWT.DEFAULT, so the toolbar takes its natural size again after being
      // collapsed.
      toolBarData.widthHint = -1;
      statusToolBar.setLayoutData(toolBarData);
      statusToolBar.setVisible(true);
      statusComposite.layout(true);
    }
  }

  @Override
  public String getDatabase() {
    return database;
  }

  public void setDatabase(String database) {
    this.database = database;
    fireStateChanged();
  }

  @Override
  public String getCollection() {
    return collection;
  }

  public void setCollection(String collection) {
    this.collection = collection;
    fireStateChanged();
  }

  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;
    if (!SwtUtils.isDisposed(pageSizeCombo)) {
      pageSizeCombo.setText("" + pageSize);
    }
  }

  public int getPageSize() {
    return pageSize;
  }

  /**
   * Fills the given context menu according to the current view state.
   */
  public void fillContextMenu(Menu menu) {
    // While busy the view container is not asked; a state built from this host and the connection
    // config is used instead, so getConnection must not be null here.
    DocumentState state = new DocumentState(this, getConnection().getConfig());
    if (!busy) {
      state = viewContainer.getDocumentState();
    }
    buildContextMenu(menu, state);
  }

  /**
   * @return a snapshot of this view's state.
   */
  public DocumentState getViewState() {
    DocumentState state = new DocumentState(this);
    if (!busy) {
      state = viewContainer.getDocumentState();
    }
    return state;
  }

  /**
   * In the JSON view the editor copies its own text selection; otherwise the selected field or
   * documents are formatted by documentOps, and nothing is copied when there is no text.
   */
  @Override
  public void copySelection(CopyMode mode) {
    if (warnIfBusy()) {
      return;
    }
    DocumentState state = getViewState();
    if (isJsonView()) {
      viewContainer.getJsonView().getEditor().copySelection();
      return;
    }
    String text = toClipboardText(state, mode);
    if (text != null) {
      copyToClipboard(new ClipboardText(text));
    }
  }

  /**
   * A single field or array element is formatted with the copy mode; a document selection with at
   * least one document is formatted as documents, and any other state yields null.
   */
  private String toClipboardText(DocumentState state, CopyMode mode) {
    if (state.isSingleField() || state.isSingleElement()) {
      FieldNode field = viewContainer.getSelectedField();
      return documentOps.formatField(field, mode);
    }
    if (state.isDocumentSelection()) {
      List documents = viewContainer.getSelectedDocuments();
      if (documents != null && documents.size() >= 1) {
        return documentOps.formatDocuments(documents);
      }
      return null;
    }
    return null;
  }

  /**
   * Clipboard errors are logged and shown in a dialog instead of being thrown to the caller.
   */
  private void copyToClipboard(ClipboardText text) {
    try {
      app.utils.Clipboard2.copy(text.value());
    } catch (Exception e) {
      String message = "Failed to copy selection to clipboard:\n\n" + e.getMessage();
      Logger.error(message);
      Dialogs.confirm(getShell(), "Copy Selection", message);
    }
  }

  /**
   * Only tree or table document selections are copied; an empty selection does nothing.
   */
  @Override
  public void copyDocuments() {
    if (warnIfBusy()) {
      return;
    }
    DocumentState state = getViewState();
    if (state.hasTreeDocuments() || state.hasTableDocuments()) {
      List documents = viewContainer.getSelectedDocuments();
      if (documents == null || documents.size() < 1) {
        return;
      }
      t3.utils.io.exchange.target.ExportTarget target = new t3.utils.io.exchange.target.ExportTarget(
        new t3.utils.io.exchange.target.format.JsonWriterFactory(new t3.utils.export.formatoptions.JsonFormatOptions()),
        new t3.utils.io.exchange.target.sink.ClipboardSink(getShell()));
      t3.utils.docsource.ListSource source = new t3.utils.docsource.ListSource(
        new ArrayList(documents));
      t3.utils.io.exchange.task.ExchangeTask task = new t3.utils.io.exchange.task.ExchangeTask("Selected documents",
        source, target);
      // The export runs through the exchange runner, and its request becomes the active one so the
      // status bar can cancel it.
      setActiveRequest(exportRunner.run(task, this, false));
      showBusy("Copying documents to clipboard", false);
      loading = true;
    }
  }

  /**
   * The feature check comes before the busy check; the cell is read from the table view's
   * selection, an empty selection copies nothing, and failures are shown and logged.
   */
  protected void copyCell(CopyFormat format, boolean withTypes) {
    if (!Features.checkFeature(getShell(), format.feature())) {
      return;
    }
    if (warnIfBusy()) {
      return;
    }
    DocumentState state = getViewState();
    if (state.hasTreeCell() || state.hasTableCell()) {
      DocsTableView table = viewContainer.getTableView();
      if (!SwtUtils.isDisposed(table)) {
        Optional cell = table.getSelectedCell();
        if (cell.isEmpty()) {
          return;
        }
        try {
          format.copy((t3.utils.docsview.tableview.TableCell) cell.get(), withTypes);
        } catch (Exception e) {
          Dialogs.showError(getShell(), format.errorTitle(), "Copying operation failed", e);
          Logger.error(e);
        }
      }
    }
  }

  /**
   * Informs the user if the read-only lock prevents the given operation.
   *
   * @param operationDescription text that describes the operation
   * @return true if the operation is blocked.
   */
  public boolean isBlockedByReadOnly(String operationDescription) {
    if (isReadOnly()) {
      Dialogs.showWarning(getShell(), "Read-Only Lock",
        String.format("Read-only lock has been enabled, %s is not allowed.", operationDescription));
      return true;
    }
    return false;
  }

  /**
   * @return true iff the given feature is available and documents may be modified now.
   */
  private boolean canModify(Feature feature) {
    // Checks the feature first, then the read-only lock, then busy; each failing check shows its
    // own message.
    if (!Features.checkFeature(getShell(), feature)) {
      return false;
    }
    return canModifyDocuments();
  }

  private boolean canModifyDocuments() {
    if (isBlockedByReadOnly("document modification")) {
      return false;
    }
    return !warnIfBusy();
  }

  /**
   * Shows an info dialog and returns true while busy, so callers just return.
   */
  private boolean warnIfBusy() {
    if (busy) {
      Dialogs.showInfo(getShell(), "Busy", "Previous operation still running!");
      return true;
    }
    return false;
  }

  /**
   * Records the current shell, connection, database and collection for the history entry of the
   * coming change.
   */
  void recordHistoryContext() {
    t3.history.context.ContextCapture.record(getShell(), getConnection(), getDatabase(), getCollection());
  }

  /**
   * In the JSON view the clipboard goes into the editor text; other views import the clipboard
   * documents into the collection.
   */
  public void paste() {
    if (isBlockedByReadOnly("pasting documents")) {
      return;
    }
    if (isJsonView()) {
      viewContainer.getJsonView().getEditor().paste();
    } else {
      pasteDocuments();
    }
  }

  /**
   * Imports the documents of the system clipboard.
   */
  @Override
  public void pasteDocuments() {
    if (isBlockedByReadOnly("pasting documents")) {
      return;
    }
    importFromClipboard(t3.utils.export.ExportFormat.JSON_MONGO_SHELL,
      t3.utils.export.InsertionMode.INSERT_WITH_NEW_ID_ON_CLASH);
  }

  /**
   * Imports the documents of the system clipboard into the collection.
   *
   * @param format how to read the clipboard content
   * @param mode   what to do with documents whose ids clash
   */
  public void importFromClipboard(t3.utils.export.ExportFormat format, t3.utils.export.InsertionMode mode) {
    // Busy check, confirmation and clipboard read come first; only JSON formats with clipboard
    // text start an import, and every other case reports an error.
    if (warnIfBusy()) {
      return;
    }
    if (!Dialogs.confirm(getShell(), "Paste Documents", "Import documents from clipboard?")) {
      return;
    }
    t3.utils.export.ClipboardContent content = t3.utils.export.ClipboardContent.read(getDisplay());
    // format.isJson is checked after reading the clipboard; a non-JSON format always ends in the
    // error below, even with text present.
    if (content.getText() != null && format.isJson) {
      // Messages from the import appear as notifications that ask for a refresh, because the
      // import does not reload the shown page.
      ProgressSink sink = withProgress(this, (Function<String, Void>) message -> {
        SwtUtils.runOnUiAsync(() -> t3.utils.gui.dialogs.notify.Notifications.DEFAULT.show(getShell(),
          t3.utils.gui.dialogs.notify.NotificationLevel.INFO, message + " Please refresh to update the view."));
        return null;
      }, new ProgressInfo("Import Documents",
        List.of(String.format("Target: %s.%s @ %s", database, collection,
          getConnection().getConfig().getName()), "Source: clipboard")));
      t3.utils.io.exchange.task.ExchangeTask task = t3.utils.io.exchange.ImportTasks.fromClipboard(content,
        getConnection(), database, collection, mode);
      QueryRequest request = exportRunner.runWithProgress(task, sink);
      setActiveRequest(request);
      // The sink learns the request only after runWithProgress returns it, so progress can refer
      // to it.
      sink.attach(request);
      showBusy("Importing documents from clipboard", false);
      loading = true;
      return;
    }
    reportError("Import Documents", new Exception("Clipboard doesn't contain JSON text"));
  }

  /**
   * @return false iff the selected document has no _id field.
   */
  public boolean hasDocumentId() {
    // With nothing selected the answer is true; otherwise it depends on whether the selected
    // document has a first child node.
    boolean result = true;
    DocumentField document = viewContainer.getSelectedDocument();
    if (document != null) {
      result = document.getChild() != null;
    }
    return result;
  }

  /**
   * Adds a new field in the table view or the tree view, depending on which is active.
   */
  public void addField() {
    // Without the feature this returns silently; the table view adds to the selected array, other
    // views add to the selected field.
    if (!Features.hasFeature(Feature.ADD_FIELD)) {
      return;
    }
    if (isBlockedByReadOnly("document modification")) {
      return;
    }
    if (viewContainer.isTableView()) {
      addArrayElement();
    } else {
      addFieldToSelection();
    }
  }

  @Override
  public void reveal(FieldNode field) {
    viewContainer.reveal(field);
  }

  protected void buildContextMenu(Menu menu, DocumentState state) {
    if (contextMenuHandler != null) {
      contextMenuHandler.buildMenu(menu, state);
    }
  }

  /**
   * Disables the toolbar widgets and the view's own controls; restoreControls undoes both.
   */
  private void disableControls() {
    applyEnabledState(EnabledState.DISABLED);
    if (!SwtUtils.isDisposed(viewContainer)) {
      viewContainer.setControlsEnabled(false);
    }
  }

  /**
   * Restores to the composite's own enabled state, so a host that was disabled as a whole stays
   * disabled.
   */
  private void restoreControls() {
    boolean enabled = isEnabled();
    applyEnabledState(EnabledState.of(enabled));
    if (!SwtUtils.isDisposed(viewContainer)) {
      viewContainer.setControlsEnabled(enabled);
    }
  }

  public void requestRefresh() {
    refreshIfNotDisposed();
  }

  /**
   * These column helpers act on the table view whatever view is showing, and do nothing when it is
   * null.
   */
  public void collapseAllColumns() {
    DocsTableView table = viewContainer.getTableView();
    if (table != null) {
      table.setExpanded(false);
    }
  }

  public void expandAllColumns() {
    DocsTableView table = viewContainer.getTableView();
    if (table != null) {
      table.setExpanded(true);
    }
  }

  public void expandEmbedded() {
    if (!Features.checkFeature(getShell(), Feature.TOGGLE_EMBEDDED_FIELDS)) {
      return;
    }
    DocsTableView table = viewContainer.getTableView();
    if (table != null) {
      table.expandEmbedded();
    }
  }

  public void collapseEmbedded() {
    if (!Features.checkFeature(getShell(), Feature.TOGGLE_EMBEDDED_FIELDS)) {
      return;
    }
    DocsTableView table = viewContainer.getTableView();
    if (table != null) {
      table.collapseEmbedded();
    }
  }

  public void expandSelectedEmbedded() {
    // The two selected-variants use the quiet feature check instead of checkFeature.
    if (!Features.checkFeatureQuietly(getShell(), Feature.TOGGLE_EMBEDDED_FIELDS)) {
      return;
    }
    DocsTableView table = viewContainer.getTableView();
    if (table != null) {
      table.expandSelectedEmbedded();
    }
  }

  public void collapseSelectedEmbedded() {
    if (!Features.checkFeatureQuietly(getShell(), Feature.TOGGLE_EMBEDDED_FIELDS)) {
      return;
    }
    DocsTableView table = viewContainer.getTableView();
    if (table != null) {
      table.collapseSelectedEmbedded();
    }
  }

  public void restoreColumns() {
    DocsTableView table = viewContainer.getTableView();
    if (table != null) {
      table.restoreColumns();
    }
  }

  public void resetColumns() {
    DocsTableView table = viewContainer.getTableView();
    if (table != null) {
      table.resetColumns();
    }
  }

  /**
   * The expand and collapse callbacks are empty hooks here.
   */
  @Override
  public void onNodeExpanded(DocumentField document, TreeViewer viewer) {}

  @Override
  public void onNodeExpanded(ObjectField field, TreeViewer viewer) {}

  @Override
  public void onNodeExpanded(ArrayField field, TreeViewer viewer) {}

  @Override
  public void onNodeCollapsed(DocumentField document, TreeViewer viewer) {}

  @Override
  public void onNodeCollapsed(ObjectField field, TreeViewer viewer) {}

  @Override
  public void onNodeCollapsed(ArrayField field, TreeViewer viewer) {}

  /**
   * Controls are disabled before the operation starts; if documentOps does not start it, they are
   * restored at once.
   */
  @Override
  public void updateValue(FieldNode field, FieldType type, Object value, HistoryContext context) {
    if (!canModifyDocuments()) {
      return;
    }
    disableControls();
    recordHistoryContext();
    if (documentOps.setValue(getConnection(), database, collection, this, field, type, value,
      Optional.ofNullable(context))) {
      showActivity("Setting value of '" + field.getPath() + "'");
    } else {
      restoreControls();
    }
  }

  @Override
  public void addKeyValue(NewFieldRequest request) {
    addKeyValue(request, null);
  }

  /**
   * Builds the new field node from the request and starts the insert with the parent path, index,
   * query text and a confirmer for follow-up questions.
   */
  @Override
  public void addKeyValue(NewFieldRequest request, HistoryContext context) {
    if (!canModifyDocuments()) {
      return;
    }
    recordHistoryContext();
    FieldNode field = new FieldNode(request.name(), request.type(), request.value());
    disableControls();
    if (documentOps.addField(getConnection(), database, collection, this, request.parent(), request.parents(),
      request.index(), field, request.options(), getQueryText(), FieldDialogs.confirmer(getShell()),
      Optional.ofNullable(context))) {
      // Once the add has started, the column's pending placeholder with the same name is dropped,
      // so it does not appear next to the real field.
      removePendingField(new FieldName(request.name()));
      showActivity("Adding new key and value");
    } else {
      restoreControls();
    }
  }

  /**
   * Only the column of the selected table cell is cleaned; without a selected cell nothing is
   * removed.
   */
  private void removePendingField(FieldName name) {
    viewContainer.getTableView().getSelectedCell().ifPresent(cell -> ((t3.utils.docsview.tableview.TableCell) cell)
      .getColumn().getModel().getPendingFields().removeIf(field -> field.getName().equals(name.value())));
  }

  @Override
  public void renameField(FieldNode field, String newName) {
    if (!canModifyDocuments()) {
      return;
    }
    disableControls();
    if (documentOps.renameField(getConnection(), database, collection, this, field, newName)) {
      showActivity("Renaming field '" + field.getPath() + "'");
    } else {
      restoreControls();
    }
  }

  /**
   * Ignored while busy, so the status text of a running operation is not overwritten.
   */
  @Override
  public void onSelectionChanged() {
    if (busy) {
      return;
    }
    // Keeps the combo in line with the view that is actually shown.
    selectViewType(currentViewType());
    int count = viewContainer.getSelectionCount();
    if (count == 0) {
      statusLabel.setText("");
    }
    if (isTreeView()) {
      statusLabel.setText(app.utils.Plurals.count(count, "item") + " selected");
    } else {
      statusLabel.setText(app.utils.Plurals.count(count, "document") + " selected");
    }
  }

  /**
   * Shows a page of the buffered documents.
   *
   * @param offset the offset of the page to show.
   * @param size   the page size of the page to show.
   * @return the number of documents shown.
   */
  protected int loadPage(int offset, int size) {
    // Builds the page from the buffer only; offsets outside the buffer give whatever slice getPage
    // returns.
    List page = pageModel.getPage(offset, size);
    DocumentContainer container = DocumentContainer.createStored(getConnection(), getDatabase(), getCollection());
    container.setVisible(false);
    container.addFields(page);
    // pageOffset must be set before numberDocuments, because numbering starts from it: offset 20
    // names the first document "(21)".
    pageOffset = offset;
    numberDocuments(container);
    viewContainer.setDocuments(container);
    updateRangeLabel(offset);
    updateToolbarState();
    NumberFormat format = NumberFormat.getIntegerInstance();
    format.setGroupingUsed(true);
    StringBuilder status = new StringBuilder();
    status.append("Displaying ");
    status.append(format.format(page.size()));
    status.append(app.utils.Plurals.suffix(" document", page.size()));
    statusLabel.setText(status.toString());
    // Marks the status label as holding the page count, so onOperationFinished leaves it in place.
    showingCount = true;
    return page.size();
  }

  /**
   * Without a connection the read-only toggle stays enabled; with one it is enabled unless the
   * connection enforces read-only.
   */
  @Override
  public void updateToolbarState() {
    SwtUtils.setEnabled(firstPageItem, pageOffset > 0);
    SwtUtils.setEnabled(prevPageItem, pageOffset > 0);
    SwtUtils.setEnabled(nextPageItem, !hasNoMorePages());
    app.utils.connman.Connection connection = getConnection();
    if (null != connection) {
      app.utils.connman.ConnectionConfig settings = connection.getConfig();
      SwtUtils.setEnabled(readOnlyItem, !ConnectionPolicies.isReadOnlyEnforced(settings));
    } else {
      SwtUtils.setEnabled(readOnlyItem, true);
    }
    SwtUtils.setControlEnabled(viewTypeCombo, true);
    SwtUtils.setEnabled(viewOptionsItem, true);
  }

  /**
   * Names the documents after their global index in the result.
   *
   * @param container the documents to update
   */
  protected void numberDocuments(DocumentContainer container) {
    // Counts only existing documents: null entries and documents marked isNew, such as manually
    // added ones, keep their names and do not advance the number.
    if (container == null) {
      return;
    }
    int index = pageOffset;
    for (DocumentField document : (List<DocumentField>) container.getFields()) {
      // Names look like "(21) {_id : ...}" with the formatted id, or just "(21)" when the document
      // has no _id field.
      if (document != null && !document.isNew) {
        index++;
        document.setName("(" + String.valueOf(index) + ")" + (document.hasField("_id")
          ? " {_id : " + jsonFormatter.formatId(document.getChild()) + "}" : ""));
      }
    }
  }

  /**
   * @return the number of shown documents without the manually added ones.
   */
  protected int getShownCount() {
    // Manually added documents are subtracted: 25 documents in the container with 2 added ones
    // gives 23.
    DocumentContainer container = getDocumentContainer();
    if (container == null) {
      return 0;
    }
    return container.size() - addedDocuments.size();
  }

  /**
   * Offset 40 with 10 shown gives "Documents 41 to 50", and with 2 added documents "Documents 41
   * to 50 (+ 2 added)"; an empty page gives "Documents -- to --".
   */
  protected void updateRangeLabel(int offset) {
    if (SwtUtils.isDisposed(rangeLabel)) {
      return;
    }
    int count = getShownCount();
    StrBuilder builder = new StrBuilder();
    builder.append("Documents ");
    if (count > 0) {
      builder.append(NumberFormat.getNumberInstance(Locale.US).format(offset + 1));
      builder.append(" to ");
      builder.append(NumberFormat.getNumberInstance(Locale.US).format(offset + count));
    } else {
      builder.append("-- to --");
    }
    if (!addedDocuments.isEmpty()) {
      builder.append(" (+ ");
      builder.append(NumberFormat.getNumberInstance(Locale.US).format(addedDocuments.size()));
      builder.append(" added)");
    }
    rangeLabel.setText(builder.toString());
    // The parent is relaid out because the new label text can change its width.
    rangeLabel.getParent().layout(true, true);
  }

  /**
   * Shows the given page, from the buffer if possible.
   *
   * @param offset the offset of the page to show.
   * @param size   the page size of the page to show.
   */
  protected void goToPage(int offset, int size) {
    // Leaving a page with added documents needs OK; "Stay On Page" or closing the dialog aborts
    // the navigation.
    if (!addedDocuments.isEmpty()) {
      if (Dialogs.open(getShell(), "Added Documents",
        "You have manually added documents on this page. These documents have been written to your collection.\n\nNote that these newly added documents were not part of your current result set and will not be shown again here when you move away from the current page.",
        2, new String[]{IDialogConstants.OK_LABEL, "Stay On Page"}, 0) != 0) {
        return;
      }
      addedDocuments.clear();
    }
    // A buffered page is shown without a query, so the timer is reset to zero instead of showing a
    // new duration.
    if (pageModel.hasPage(offset, size)) {
      loadPage(offset, size);
      queryTimer.reset(Duration.ZERO, false);
      viewContainer.expandResults();
    } else {
      showPage(offset, size);
    }
  }

  /**
   * @return true if the cursor of the current result is still open.
   */
  protected boolean hasOpenCursor() {
    return currentResult != null && currentResult.isCursorOpen();
  }

  /**
   * -1 means there is no open cursor, not an empty buffer.
   */
  protected int getBufferedCount() {
    if (currentResult != null && currentResult.isCursorOpen()) {
      return currentResult.getBufferedCount();
    }
    return -1;
  }

  /**
   * Results arriving after their request was replaced or cancelled are discarded, so a late query
   * cannot overwrite the current page.
   */
  @Override
  public void onResult(app.utils.QueryResult result, boolean showCount) {
    if (isDisposed()) {
      return;
    }
    if (!result.belongsTo(activeRequest)) {
      Logger.debug("Discarding cancelled result for " + result);
      return;
    }
    showResult(result, CountDisplay.of(showCount));
  }

  /**
   * addedDocuments is cleared for every new result, so added documents no longer count against the
   * shown page.
   */
  private void showResult(app.utils.QueryResult result, CountDisplay display) {
    currentResult = result;
    addedDocuments.clear();
    if (result == null) {
      showEmptyResult(display);
    } else {
      showLoadedResult(result);
    }
    relayoutOnMac();
  }

  /**
   * Shows page 0 of whatever the buffer holds; the zero-documents text appears only when a count
   * was asked for.
   */
  private void showEmptyResult(CountDisplay display) {
    loadPage(0, pageSize);
    if (display.showsCount()) {
      statusLabel.setText("0 documents in result");
      showingCount = true;
    }
  }

  /**
   * Column hints of the query are applied before the documents are loaded, so the table builds its
   * columns with them.
   */
  private void showLoadedResult(app.utils.QueryResult result) {
    t3.utils.query.model.Query query = result.getQuery();
    if (query != null) {
      viewContainer.getTableView().applyColumnHints(query.getColumnHints());
    }
    // The buffer is filled from the result's buffer offset, while the page shown starts at the
    // result's own offset, which may lie inside that buffer.
    pageModel.setDocuments(result.getDocuments().getDocuments(), result.getBufferOffset());
    loadPage(result.getOffset(), pageSize);
    updateQueryTimer(result.getDuration());
    if (autoExpand) {
      viewContainer.expandResults();
    }
  }

  /**
   * The previous run time comes from queryTime, which setQueryTime supplies; without a duration
   * the timer is left unchanged.
   */
  private void updateQueryTimer(Duration duration) {
    if (duration == null) {
      return;
    }
    if (queryTime != null) {
      queryTimer.setPreviousRun(queryTime);
    }
    queryTimer.setDuration(duration);
    queryTimer.setFinishedAt(LocalDateTime.now());
  }

  /**
   * Only the tree view on macOS triggers this: the nearest ScrollableContainer ancestor is relaid
   * out, and nothing happens if there is none.
   */
  private void relayoutOnMac() {
    DocsViewType viewType = viewContainer.getViewType();
    if (app.utils.Platform.isMac() && DocsViewType.TREE.equals(viewType)) {
      t3.utils.swt.ScrollableContainer container = null;
      for (Control parent = viewContainer.getParent(); parent != null; parent = parent.getParent()) {
        if (parent instanceof t3.utils.swt.ScrollableContainer) {
          container = (t3.utils.swt.ScrollableContainer) parent;
          break;
        }
      }
      if (container != null) {
        container.layout(true, true);
      }
    }
  }

  /**
   * The argument goes only to the interface default; the stored currentResult is then shown again
   * with its count.
   */
  @Override
  public void onResultUpdated(app.utils.QueryResult result) {
    ColumnResizeListener.super.onResultUpdated(result);
    if (isDisposed()) {
      return;
    }
    showResult(currentResult, CountDisplay.SHOW_COUNT);
  }

  /**
   * Cancels the pending timer task before the default handling and closes the cursor of the
   * current result.
   */
  @Override
  public void onResultFailed(app.utils.QueryResult result, Throwable e) {
    t3.utils.scheduling.Timers.cancel(pendingTask);
    ColumnResizeListener.super.onResultFailed(result, e);
    closeResult();
  }

  /**
   * Closes the result cursor.
   */
  protected void closeResult() {
    // The reference is kept after closing, so hasOpenCursor then depends on the result reporting
    // its cursor as closed.
    if (currentResult != null) {
      currentResult.close();
    }
  }

  public void setQueryDuration(Duration queryDuration) {
    this.queryDuration = queryDuration;
  }

  public Duration getQueryDuration() {
    return queryDuration;
  }

  public void setQueryTime(LocalDateTime queryTime) {
    this.queryTime = queryTime;
  }

  @Override
  public void refreshField(FieldNode field) {
    if (isDisposed()) {
      return;
    }
    viewContainer.refresh(field);
  }

  /**
   * Removes the supplied field from its parent and selects the next field.
   */
  @Override
  public void onFieldRemoved(FieldNode field) {
    // Only fields whose parent is an ObjectField are removed here; array elements and top-level
    // documents are left alone.
    if (isBlockedByReadOnly("document modification")) {
      return;
    }
    if (isDisposed()) {
      return;
    }
    // The next sibling is looked up before the removal, because afterwards the field is no longer
    // in the parent; an alphabetical tree uses the sorted order so the selection moves to the
    // visually next field.
    FieldNode parent = field.getParent();
    if (parent != null && parent instanceof ObjectField) {
      ObjectField object = (ObjectField) parent;
      FieldNode next;
      if (viewContainer.isTreeView()) {
        if (viewContainer.getTreeView().getSortOrder() == SortOrder.Alphabetical) {
          next = object.getNextSortedSibling(field);
        } else {
          next = object.getNextSibling(field);
        }
      } else {
        next = object.getNextSibling(field);
      }
      object.remove(field);
      onFieldChanged(object, ChangeKind.FIELD_REMOVED);
      viewContainer.select(next);
    }
  }

  @Override
  public void onFieldChanged(FieldNode field, ChangeKind kind) {
    if (isDisposed()) {
      return;
    }
    viewContainer.onFieldChanged(field, kind);
  }

  /**
   * Reloads the given document from the database.
   */
  @Override
  public void refreshDocument(DocumentField document) {
    // A null request means nothing was started, so no status is shown.
    if (isDisposed()) {
      return;
    }
    QueryRequest request = documentOps.reloadDocument(getConnection(), database, collection, document, this);
    if (request == null) {
      return;
    }
    // Turning enabledState off keeps this reload's query from replacing lastQuery when the request
    // is cleared.
    enabledState = false;
    setActiveRequest(request);
    setStatus("Refreshing document", true, false);
    loading = true;
    awaitingResult = true;
  }

  /**
   * Runnables are dropped when this view or its display is gone, so callers need not check.
   */
  @Override
  public void asyncExecOnUiThread(Runnable runnable) {
    if (isDisposed()) {
      return;
    }
    if (getDisplay().isDisposed()) {
      return;
    }
    getDisplay().asyncExec(runnable);
  }

  /**
   * The message is shown with an info dialog after the operation is finished; an empty message
   * only finishes the operation.
   */
  @Override
  public void showErrorMessage(String title, String message) {
    SwtUtils.runOnUi(() -> {
      if (isDisposed()) {
        return;
      }
      onOperationFinished();
      if (!Strings.isNullOrEmpty(message)) {
        Dialogs.showInfo(getShell(), title, message);
      }
    });
  }

  /**
   * With offerRefresh, button 0 ("Refresh View") reloads the page; an empty message only finishes
   * the operation.
   */
  @Override
  public void showResultMessage(String title, String message, boolean offerRefresh) {
    SwtUtils.runOnUi(() -> {
      if (isDisposed()) {
        return;
      }
      onOperationFinished();
      if (Strings.isNullOrEmpty(message)) {
        return;
      }
      if (offerRefresh) {
        if (Dialogs.open(getShell(), title, message + "\n\nWould you like to refresh your view?", 2,
          new String[]{"Refresh View", IDialogConstants.CLOSE_LABEL}, 0) == 0) {
          refresh();
        }
      } else {
        Dialogs.showInfo(getShell(), title, message);
      }
    });
  }

  /**
   * A dialog appears only when an exception is given, titled "Operation Failed" when no context
   * text is supplied; button 0 refreshes.
   */
  @Override
  public void showOperationError(String context, Throwable e) {
    SwtUtils.runOnUi(() -> {
      if (isDisposed()) {
        return;
      }
      onOperationFinished();
      if (e != null && t3.utils.gui.dialogs.MessageBoxes.open(getShell(),
        Strings.isNullOrEmpty(context) ? "Operation Failed" : context,
        app.utils.Errors.describe("", e),
        t3.utils.gui.dialogs.MessageBoxes.options().kind(t3.utils.gui.dialogs.DialogKind.ERROR)
          .buttons("Refresh View", IDialogConstants.CLOSE_LABEL).resizable(false)) == 0) {
        refresh();
      }
    });
  }

  /**
   * Adds an action which is run when the current operation finishes.
   */
  public void addPendingAction(Runnable action) {
    // Added actions stay in the list; onOperationFinished runs every one of them each time it
    // runs.
    pendingActions.add(action);
  }

  /**
   * Everything runs on the UI thread; a view disposed in the meantime skips all cleanup.
   */
  @Override
  public void onOperationFinished() {
    SwtUtils.runOnUi(() -> {
      if (isDisposed()) {
        return;
      }
      setNavigationEnabled(true);
      // Pending actions run while the flags still say busy, before the status bar is reset.
      pendingActions.forEach((Consumer<Runnable>) runnable -> runnable.run());
      if (delayedStatusThread != null) {
        delayedStatusThread.interrupt();
      }
      // Bumping the generation makes any delayed showStatusBar call still queued for this
      // operation a no-op.
      statusGeneration++;
      if (!showingCount) {
        statusLabel.setText("");
      }
      if (progressBar != null) {
        progressBar.dispose();
        progressBar = null;
      }
      if (pendingTask != null) {
        t3.utils.scheduling.Timers.cancel(pendingTask);
      }
      // A zero width hint collapses the progress area; showStatusBar widens it again.
      GridData layoutData = (GridData) progressComposite.getLayoutData();
      layoutData.widthHint = 0;
      progressComposite.setLayoutData(layoutData);
      progressComposite.setVisible(false);
      statusToolBar.setVisible(false);
      statusComposite.layout(true);
      loading = false;
      awaitingResult = false;
      busy = false;
      operation = null;
      restoreControls();
      // Clearing the request last lets setActiveRequest keep its query as lastQuery while
      // enabledState still holds this operation's value.
      setActiveRequest((QueryRequest) null);
    });
  }

  @Override
  public QueryRequest getActiveRequest() {
    return activeRequest;
  }

  /**
   * Only clearing an existing request updates lastQuery; replacing one request with another does
   * not.
   */
  @Override
  public void setActiveRequest(QueryRequest request) {
    if (request == null && activeRequest != null) {
      // Example: a count shown in a dialog sets enabledState to false, so when it is cleared its
      // query is not kept, and enabledState returns to true for the next request.
      if (enabledState && activeRequest.getQuery() != null) {
        lastQuery = activeRequest.getQuery();
      }
      enabledState = true;
    }
    activeRequest = request;
  }

  /**
   * @return the query of the running request, or the last query.
   */
  public t3.utils.query.model.Query getQuery() {
    return activeRequest != null ? activeRequest.getQuery() : lastQuery;
  }

  @Override
  public void showErrorDetails(String heading, String message, Throwable e) {
    showErrorDetails(heading, message, e, t3.utils.gui.dialogs.ErrorSource.defaults());
  }

  public void showErrorDetails(String heading, String message, Throwable e, t3.utils.gui.dialogs.ErrorSource source) {
    SwtUtils.runOnUi(() -> {
      if (isDisposed()) {
        return;
      }
      t3.utils.gui.dialogs.ErrorSource effectiveSource = source == null
        ? t3.utils.gui.dialogs.ErrorSource.defaults() : source;
      Dialogs.showErrorDetails(getShell(), heading,
        new t3.utils.gui.dialogs.ErrorDetails(message, e, () -> effectiveSource));
    });
  }

  @Override
  public void showMessage(String title, String message) {
    SwtUtils.runOnUi(() -> {
      if (isDisposed()) {
        return;
      }
      Dialogs.showInfo(getShell(), title, message);
    });
  }

  /**
   * A count of 1234 reads "1,234 documents found ..."; button 1 copies the plain number "1234".
   */
  private void showCountDialog(CountResult result) {
    if (isDisposed()) {
      return;
    }
    long count = result.count();
    String title = "Document Count";
    String message = NumberFormat.getNumberInstance(Locale.US).format(count) + " "
      + app.utils.Plurals.word("document", count) + " found matching your search criteria";
    if (Dialogs.open(getShell(), title, message, 2, new String[]{"&OK", "&Copy Value To Clipboard"}, 0) == 1) {
      app.utils.Clipboard2.copyText(Long.toString(count));
    }
  }

  /**
   * The operation is finished only when the error was handled, which handleFieldError reports as
   * false for a disposed view.
   */
  @Override
  public void onValueUpdateFailed(FieldNode field, Object value, Throwable e) {
    if (handleFieldError(field, e, new FieldErrorInfo("Update error", "Couldn't store value in field '%s'",
      () -> field.setValue(value)))) {
      onOperationFinished();
    }
  }

  @Override
  public void onRenameFailed(FieldNode field, String newName, Throwable e) {
    if (handleFieldError(field, e, new FieldErrorInfo("Rename error", "Couldn't rename field to '%s'",
      () -> field.setName(newName)))) {
      onOperationFinished();
    }
  }

  /**
   * The message format receives the field path; the rollback action runs before the refresh, so
   * the view shows the reverted node.
   */
  private boolean handleFieldError(FieldNode field, Throwable e, FieldErrorInfo info) {
    if (isDisposed()) {
      return false;
    }
    Dialogs.showError(getShell(), info.title(), String.format(info.messageFormat(), field.getPath()), e);
    info.rollback().run();
    viewContainer.refresh(field);
    return true;
  }

  /**
   * Replaces the given document with its updated version, keeping the shown name.
   */
  @Override
  public void onDocumentReplaced(DocumentField original, DocumentField updated) {
    if (isDisposed()) {
      return;
    }
    // The shown name, such as "(21) {_id : ...}", moves to the new version; replacing it in the
    // buffer keeps later page changes from bringing back the old copy.
    updated.setName(original.getName());
    pageModel.replace(original, updated);
    viewContainer.replaceDocument(original, updated);
  }

  /**
   * The range label is updated because an appended document can change the added-documents suffix.
   */
  public void onDocumentAdded(DocumentField document) {
    if (isDisposed()) {
      return;
    }
    viewContainer.appendDocument(document);
    updateRangeLabel(pageOffset);
  }

  /**
   * @return the documents of the current page, or null.
   */
  public DocumentContainer getDocumentContainer() {
    if (viewContainer == null) {
      return null;
    }
    return viewContainer.getDocuments();
  }

  /**
   * Only calls the onPageLoaded hook with the current page size and offset; nothing reloads unless
   * a host overrides that hook.
   */
  @Override
  public void refresh() {
    if (isDisposed()) {
      return;
    }
    onPageLoaded(pageSize, pageOffset);
  }

  /**
   * The submit handler parses the dialog text; an array inserts each non-null document on its own,
   * and a parse error reports line and column and re-enables the controls.
   */
  @Override
  public void openInsertDialog() {
    if (isBlockedByReadOnly("adding a new document")) {
      return;
    }
    if (warnIfBusy()) {
      return;
    }
    t3.utils.docsview.dialogs.InsertDocumentDialog dialog = new t3.utils.docsview.dialogs.InsertDocumentDialog(
      getShell(), this::validateJson, true);
    dialog.onSubmit((Consumer<String>) text -> {
      disableControls();
      t3.utils.io.json.reader.DocumentJsonParser parser = new t3.utils.io.json.reader.DocumentJsonParser();
      try {
        if (parser.isArray(text)) {
          List documents = parser.parseArray(text, true).stream().filter(Objects::nonNull).toList();
          for (int i = 0; i < documents.size(); i++) {
            submitDocument((DocumentField) documents.get(i), new JsonText(text), dialog);
          }
        } else {
          submitDocument(parser.parseDocument(text, true), new JsonText(text), dialog);
        }
      } catch (JsonParseException2 e) {
        Dialogs.showInfo(getShell(), "JSON Parse Error",
          e.getMessage() + " at line " + e.getLine() + ", col " + e.getColumn());
        restoreControls();
      }
    });
    dialog.open();
  }

  /**
   * Each document resets insertErrorShown; the loop runs on the UI thread and callbacks are queued
   * with asyncExec, so all resets happen before the first callback and only one failure reopens
   * the dialog.
   */
  private void submitDocument(DocumentField document, JsonText text,
                              t3.utils.docsview.dialogs.InsertDocumentDialog dialog) throws JsonParseException2 {
    insertErrorShown = false;
    if (insertDocument(document, text.value(), dialog)) {
      showActivity("Adding document");
    } else {
      restoreControls();
    }
  }

  /**
   * Inserts the given document into the collection and adds it to the current page.
   *
   * @param document     the document to insert
   * @param documentText the json of the document
   * @param dialog       the dialog the document was entered in
   * @return true if the insertion was started
   */
  public boolean insertDocument(DocumentField document, String documentText,
                                t3.utils.docsview.dialogs.InsertDocumentDialog dialog) throws JsonParseException2 {
    // The callback runs on the UI thread and always finishes the operation, whether the insert
    // worked or not.
    return documentOps.insert(getConnection(), database, collection, document,
      (BiConsumer<Throwable, DocumentField>) (e, inserted) -> asyncExecOnUiThread(() -> {
        if (isDisposed()) {
          return;
        }
        if (e == null) {
          // isNew keeps numberDocuments from renumbering the document, and adding it to
          // addedDocuments keeps it out of the shown count and the next-page offset.
          inserted.isNew = true;
          FieldNode idField = inserted.getChild();
          String idText = "{_id : " + jsonFormatter.formatId(idField) + "}";
          inserted.setName("(added) " + idText);
          getDocumentContainer().addField(inserted);
          onDocumentAdded(inserted);
          addedDocuments.add(inserted);
          updateRangeLabel(pageOffset);
          dialog.setResult(documentText, "Added document " + idText);
          viewContainer.reveal(inserted);
        } else if (!insertErrorShown) {
          insertErrorShown = true;
          dialog.setResult(null, "Failed to insert document");
          reportError("Failed to insert document", e);
          dialog.setText(dialog.getText());
          dialog.open();
        }
        onOperationFinished();
      }));
  }

  /**
   * Refreshes the whole document that contains the focused field; nothing happens without focus or
   * while busy.
   */
  @Override
  public void refreshSelectedDocument() {
    if (warnIfBusy()) {
      return;
    }
    FieldNode field = viewContainer.getFocusedField();
    if (field == null) {
      return;
    }
    refreshDocument(field.getRootNode());
  }

  @Override
  public void deleteDocuments() {
    fieldEditor.deleteDocuments();
  }

  @Override
  public void editValue() {
    runFieldAction(Feature.EDIT_VALUE_TYPE, new ActivityText("Editing value of"),
      (Predicate<FieldNode>) field -> FieldDialogs.editValue(editContext(), field, getQueryText()));
  }

  /**
   * Only object id fields ask for a target: the stored target prefills the dialog, and cancel or
   * an empty database or collection stops without opening anything.
   */
  @Override
  public void followReference() {
    if (!Features.checkFeature(getShell(), Feature.FOLLOW_REFERENCE)) {
      return;
    }
    FieldNode field = viewContainer.getSelectedField();
    if (field == null) {
      return;
    }
    if (field.getFieldType() == FieldType.OBJECT_ID) {
      ReferenceTarget target = referenceResolver.getTarget(getConnection(), database, collection, field.getPath());
      String targetDatabase = target.database();
      String targetCollection = target.collection();
      FollowReferenceDialog dialog = new FollowReferenceDialog(getShell(), getConnection(),
        jsonFormatter.getValueFormatter().format(field.getValue()).text, targetDatabase, targetCollection);
      if (dialog.open() != 0) {
        return;
      }
      String selectedDatabase = dialog.getDatabase();
      String selectedCollection = dialog.getCollection();
      if (selectedDatabase.isEmpty() || selectedCollection.isEmpty()) {
        return;
      }
      // The chosen target is stored per connection, database, collection and field path, so the
      // next lookup of the same path is prefilled.
      referenceResolver.setTarget(getConnection(), database, collection, field.getPath(), selectedDatabase,
        selectedCollection);
    }
    openReference(field);
  }

  /**
   * Opens the document the given field refers to.
   *
   * @param field a DBRef or object id field.
   */
  protected void openReference(FieldNode field) {
    Object id;
    String targetDatabase;
    String targetCollection;
    // A DBRef supplies id, database and collection itself, and a blank database falls back to the
    // current one; other fields use the value as id and the stored target.
    if (field.getFieldType() == FieldType.DBREF) {
      app.utils.Triple reference = app.eldanex.gui.AppWindow.getInstance().getReferences().resolve(field);
      id = reference.first;
      targetDatabase = (String) reference.second;
      targetCollection = (String) reference.third;
      if (targetDatabase == null || targetDatabase.trim().isEmpty()) {
        targetDatabase = database;
      }
    } else {
      ReferenceTarget target = referenceResolver.getTarget(getConnection(), database, collection, field.getPath());
      id = field.getValue();
      targetDatabase = target.database();
      targetCollection = target.collection();
    }
    app.eldanex.gui.AppWindow.getInstance().openDocument(
      new t3.utils.nodes.DocumentLocation(getConnection(), targetDatabase, targetCollection, null), id);
  }

  /**
   * Subclasses override this method to provide the query of the view.
   *
   * @return the query text, empty by default.
   */
  public String getQueryText() {
    // Default hooks: empty query text, skip 0 and limit 0; the filter and effective variants just
    // forward unless overridden.
    return "";
  }

  protected String getFilterText() {
    return getQueryText();
  }

  public int getSkip() {
    return 0;
  }

  protected int getEffectiveSkip() {
    return getSkip();
  }

  public int getLimit() {
    return 0;
  }

  protected int getEffectiveLimit() {
    return getLimit();
  }

  protected void showError(Exception e) {
    Dialogs.showException(getShell(), "Error", e);
  }

  /**
   * Steps in order: read-only check, history record, dialog, update validation, empty-filter
   * confirmation, parsing, execution; each failing step ends the action.
   */
  @Override
  public void updateDocuments(boolean preselectSearch) {
    if (isBlockedByReadOnly("document modification")) {
      return;
    }
    recordHistoryContext();
    String selection = QueryTexts.fromSelection(viewContainer.getSelection(), documentOps);
    HistoryContext context = HistoryContexts.forCollection(getConnection(), database, collection);
    t3.utils.docsview.dialogs.UpdateDocumentsDialog dialog = createUpdateDialog(SearchPreselect.of(preselectSearch),
      new SuggestedQuery(selection), context);
    if (dialog.open() != 0) {
      return;
    }
    if (!validateUpdate(new JsonText(dialog.getUpdateText()))) {
      return;
    }
    if (!confirmEmptyFilter(new JsonText(dialog.getQueryText()),
      new ConfirmInfo("Update Documents",
        "You have specified an empty update query. This will update all documents in your collection!",
        "Update all documents"))) {
      return;
    }
    Optional request = parseUpdate(new UpdateTexts(new JsonText(dialog.getQueryText()),
      new JsonText(dialog.getUpdateText())));
    if (request.isPresent()) {
      executeUpdate(dialog, (UpdateRequest) request.get(), context);
    }
  }

  /**
   * The dialog's server-version flag is true from MongoDB 4.2 on; it is prefilled with the view's
   * filter text and the selection-based query.
   */
  private t3.utils.docsview.dialogs.UpdateDocumentsDialog createUpdateDialog(SearchPreselect preselect,
                                                                             SuggestedQuery query,
                                                                             HistoryContext context) {
    t3.utils.docsview.dialogs.UpdateDocumentsDialog dialog = new t3.utils.docsview.dialogs.UpdateDocumentsDialog(
      getShell(), this::validateJson,
      getConnection().isVersionAtLeast(t3.utils.connman.version.MongoServerVersion.of(4, 2, 0)), true, context);
    dialog.setQueryText(getFilterText());
    dialog.setSelectionText(query.value());
    // Preselecting the search query wins; otherwise a non-empty selection query selects the
    // selection scope, and with neither the dialog keeps its default scope.
    if (preselect.preselectsSearchQuery()) {
      dialog.setScope(t3.utils.docsview.dialogs.UpdateScope.SEARCH_QUERY);
    } else if (!query.isEmpty()) {
      dialog.setScope(t3.utils.docsview.dialogs.UpdateScope.SELECTION);
    }
    List documents = viewContainer.getSelectedDocuments();
    if (documents.isEmpty()) {
      dialog.setUpdateText("{ $set: {} }");
    }
    // The update text is built from the selected documents and field, so the final template is
    // what the dialog shows.
    dialog.setUpdateText(QueryTexts.updateTemplate(documents, viewContainer::getSelectedField, documentOps));
    return dialog;
  }

  /**
   * Checks that the update is valid JSON and not empty.
   */
  private boolean validateUpdate(JsonText update) {
    // Invalid JSON reports line and column; an empty object is refused too, since it would update
    // nothing.
    try {
      validateJson(update.value(), true);
    } catch (JsonParseException2 e) {
      Dialogs.showInfo(getShell(), "JSON Validation",
        "Update JSON is not valid:\n\n" + e.getMessage() + " at line " + e.getLine() + ", col " + e.getColumn());
      return false;
    }
    if (app.utils.JsonTexts.isEmptyObject(update.value())) {
      Dialogs.showInfo(getShell(), "Update Documents", "No update details were specified.");
      return false;
    }
    return true;
  }

  /**
   * Returns empty after showing the parse error, so the caller simply skips the update.
   */
  private Optional parseUpdate(UpdateTexts texts) {
    try {
      return Optional.of(new UpdateRequest(t3.utils.json.JsonParsing.parseFilter(texts.filter().value()),
        t3.utils.json.JsonParsing.parseUpdate(texts.update().value(), true)));
    } catch (JsonParseException2 e) {
      Dialogs.showInfo(getShell(), "Parse Error",
        "Invalid update JSON: " + e.getMessage() + " at line " + e.getLine() + ", col " + e.getColumn());
      return Optional.empty();
    }
  }

  /**
   * Both outcomes finish the operation, refresh the view and then show the message, so the user
   * sees the result with current data.
   */
  private void executeUpdate(t3.utils.docsview.dialogs.UpdateDocumentsDialog dialog, UpdateRequest request,
                             HistoryContext context) {
    Document filter = request.filter();
    Document update = request.update();
    Consumer onSuccess = (Consumer<String>) message -> refreshThen(
      () -> Dialogs.showInfo(getShell(), "Update Documents", message));
    BiConsumer onFailure = (BiConsumer<String, Throwable>) (message, e) -> refreshThen(
      () -> Dialogs.showError(getShell(), "Update Documents", message, e));
    boolean multiUpdate = dialog.isMultiUpdate();
    boolean upsert = dialog.isUpsert();
    boolean bypassValidation = dialog.isBypassValidation();
    t3.history.model.HistoryEntry entry = new t3.history.model.HistoryEntryBuilder().connection(getConnection())
      .database(getDatabase()).collection(getCollection()).action(t3.capture.ActionType.Update)
      .scope(t3.history.model.QueryScope.SomeQuery).filter(filter).update(update).multiUpdate(multiUpdate)
      .readOnly(isReadOnly()).bypassValidation(bypassValidation).upsert(upsert).build();
    // The status is shown without delay before the update is scheduled: a quick update can be done
    // (and its operation finished) before supply returns.
    setStatus("Updating documents", true, false);
    loading = false;
    // The history snapshot is taken before the update and completed after it with the update
    // result; without a snapshot the update still runs and nothing is recorded.
    t3.history.async.Async.supply(() -> {
      Optional snapshot = (Optional) t3.history.async.Async.await(
        t3.history.model.History.captureBefore(entry, Optional.of(context)));
      UpdateResult result = (UpdateResult) t3.history.async.Async.await(documentOps.updateDocuments(getConnection(),
        database, collection, filter, update, multiUpdate, upsert, bypassValidation));
      snapshot.ifPresent((Consumer<t3.history.model.HistorySnapshot>) before ->
        t3.history.model.History.recordAfter(entry, before, result));
      return result;
    }).handle((result, e) -> {
      if (e != null) {
        onFailure.accept("Failed to update documents", e);
      } else {
        onSuccess.accept(result.getModifiedCount() + " documents updated.");
      }
      return null;
    });
  }

  /**
   * Finishes the operation, refreshes the view and then runs the given code on the UI thread.
   *
   * @param runnable code to run on the UI thread
   */
  void refreshThen(Runnable runnable) {
    // The order is fixed: finish the operation, refresh, then run the action, so the action sees
    // an idle view.
    SwtUtils.runOnUi(() -> {
      if (isDisposed()) {
        return;
      }
      onOperationFinished();
      refresh();
      runnable.run();
    });
  }

  /**
   * Asks the user for confirmation if the given filter is empty.
   */
  boolean confirmEmptyFilter(JsonText filter, ConfirmInfo info) {
    // A non-empty filter passes without a dialog; an empty one needs the explicit confirm button.
    if (!app.utils.JsonTexts.isEmptyObject(filter.value())) {
      return true;
    }
    return Dialogs.confirmWithButton(getShell(), info.title(), info.message(), info.confirmLabel());
  }

  @Override
  public void editFieldValue(boolean emptyValue) {
    fieldEditor.editFieldValue(emptyValue);
  }

  /**
   * Shows or toggles the filter bar of the current view.
   */
  @Override
  public void toggleFilter(boolean show) {
    if (isTableView() && !Features.checkFeatureQuietly(getShell(), Feature.TABLE_VIEW_SEARCH)) {
      return;
    }
    if (isTreeView() && !Features.checkFeatureQuietly(getShell(), Feature.TREE_VIEW_SEARCH)) {
      return;
    }
    app.utils.gui.FilterBar filterBar = viewContainer.getFilterBar();
    if (filterBar != null) {
      // show false always shows the bar, while show true toggles it: a showing bar hides and a
      // hidden one appears.
      filterBar.show(!show || !filterBar.isShowing(), false);
    }
  }

  @Override
  public void renameSelectedField() {
    runFieldAction(Feature.RENAME_FIELD, new ActivityText("Renaming field"),
      (Predicate<FieldNode>) field -> FieldDialogs.rename(editContext(), field, getQueryText()));
  }

  /**
   * The action returns true when it started an operation; only then the activity text, e.g.
   * "Renaming field 'a.b'", appears.
   */
  private void runFieldAction(Feature feature, ActivityText text, Predicate action) {
    if (!canModify(feature)) {
      return;
    }
    FieldNode field = viewContainer.getSelectedField();
    if (field == null) {
      return;
    }
    recordHistoryContext();
    if (action.test(field)) {
      showActivity(text.value() + " '" + field.getPath() + "'");
    }
  }

  /**
   * A fresh context is built for each call, so it reflects the current connection, database and
   * collection.
   */
  private EditContext editContext() {
    return EditContext.builder().connection(getConnection()).database(database).collection(collection).listener(this)
      .shell(getShell()).operations(documentOps).formatter(jsonFormatter).build();
  }

  @Override
  public void addFieldToSelection() {
    if (!canModify(Feature.ADD_FIELD)) {
      return;
    }
    FieldNode field = viewContainer.getSelectedField();
    if (field == null) {
      return;
    }
    // A scalar selection adds to its parent, so selecting "a.b" adds a field to "a"; a missing
    // parent adds nothing.
    if (!(field instanceof ObjectField) && !(field instanceof ArrayField)) {
      field = field.getParent();
    }
    recordHistoryContext();
    addFieldTo(field).ifPresent(this::showActivity);
  }

  /**
   * @return the activity text if a field or element was added.
   */
  private Optional<String> addFieldTo(FieldNode field) {
    // An object gets a named field and an array gets an element; the text is returned only when
    // the dialog started the change.
    if (field instanceof ObjectField) {
      ObjectField object = (ObjectField) field;
      return Optional.ofNullable(FieldDialogs.addField(editContext(), object, getQueryText()))
        .map(name -> "Adding field '" + name + "'");
    }
    if (field instanceof ArrayField) {
      ArrayField array = (ArrayField) field;
      if (FieldDialogs.addElement(editContext(), array)) {
        return Optional.of("Adding element to '" + array.getPath() + "'");
      }
    }
    return Optional.empty();
  }

  /**
   * Adds a new element to the array selected in the table view.
   */
  @Override
  public void addArrayElement() {
    if (!canModify(Feature.ADD_FIELD)) {
      return;
    }
    recordHistoryContext();
    DocsTableView table = viewContainer.getTableView();
    // Needs an array selected in the table view; without one, only the history context has been
    // recorded.
    if (table.getSelectedArray() != null) {
      ArrayField array = table.getSelectedArray();
      if (array == null) {
        return;
      }
      if (FieldDialogs.addElement(editContext(), array)) {
        showActivity("Adding element to '" + array.getPath() + "'");
      }
    }
  }

  @Override
  public void removeSelectedField() {
    if (!canModify(Feature.REMOVE_FIELD)) {
      return;
    }
    FieldNode field = viewContainer.getSelectedField();
    if (field == null) {
      return;
    }
    // A selected document is deleted as a whole instead of being treated as a field.
    if (field instanceof DocumentField) {
      deleteDocuments();
      return;
    }
    recordHistoryContext();
    removeFieldFrom(field).ifPresent(this::showActivity);
  }

  /**
   * @return the activity text if the field or element is being removed.
   */
  private Optional<String> removeFieldFrom(FieldNode field) {
    // Array elements are removed through their array; other fields are removed across the
    // documents matched by the filter, skip and limit.
    if (field.isChildOfArray()) {
      FieldNode parent = field.getParent();
      if (parent instanceof ArrayField) {
        ArrayField array = (ArrayField) parent;
        if (FieldDialogs.removeElement(editContext(), array, field)) {
          return Optional.of("Removing element " + field.getName() + " from '" + array.getPath() + "'");
        }
      }
      return Optional.empty();
    }
    if (FieldDialogs.removeField(editContext(), field,
      new RemoveScope(getFilterText(), getEffectiveSkip(), getEffectiveLimit()))) {
      return Optional.of("Removing field '" + field.getPath() + "'");
    }
    return Optional.empty();
  }

  /**
   * @return the composite that holds the toolbar of this view.
   */
  public Composite getToolbarComposite() {
    return toolbarComposite;
  }

  @Override
  public void editSelected() {
    fieldEditor.editSelected();
  }

  void editSelectedRaw() {
    fieldEditor.editSelectedRaw();
  }

  /**
   * Sets a value for the selected table column in a document that has no such field yet.
   */
  @Override
  public void editColumnValue() {
    if (!canModify(Feature.EDIT_VALUE_TYPE)) {
      return;
    }
    DocsTableView table = viewContainer.getTableView();
    FieldNode selected = table.getSelectedField();
    FieldNode focused = table.getFocusedField();
    if (!table.getSelectedColumn().isPresent()) {
      return;
    }
    t3.utils.docsview.tableview.TableColumn column =
      (t3.utils.docsview.tableview.TableColumn) table.getSelectedColumn().get();
    // Applies only to a cell whose document lacks the column's field: nothing selected there, but
    // a focused field in that row.
    if (selected == null && focused != null) {
      FieldType type = column.getFieldType();
      ColumnPath path = toColumnPath(column);
      HistoryContext context = HistoryContexts.forCollection(getConnection(), database, collection);
      t3.utils.docsview.dialogs.ValueEditDialog dialog = new t3.utils.docsview.dialogs.ValueEditDialog(getShell(),
        jsonFormatter);
      dialog.setHistoryContext(context);
      // Fields outside an array get the extra options, and for them the query-based choice also
      // needs non-null query text.
      boolean outsideArray = focused.getEnclosingArray() == null;
      if (dialog.open(focused, path.path(), jsonFormatter.defaultValueText(type), type,
        outsideArray && getQueryText() != null, outsideArray) != 0) {
        return;
      }
      addKeyValue(new NewFieldRequest(focused, path.parents(), 0, path.name(), dialog.getFieldType(),
        dialog.getValue(), dialog.getOptions()), context);
    }
  }

  /**
   * Builds the dotted path, the parent fields and the field name of the given column.
   */
  private static ColumnPath toColumnPath(t3.utils.docsview.tableview.TableColumn column) {
    // Segments a, b, c give path "a.b.c", parents [a, b] and name "c"; at least one segment is
    // needed, since the trailing dot is trimmed afterwards.
    StringBuilder builder = new StringBuilder();
    List parents = new ArrayList<>();
    String name = "";
    for (PathSegment segment : (List<PathSegment>) column.getPath().getSegments()) {
      name = segment.getName();
      builder.append(name);
      builder.append('.');
      parents.add(new FieldNode(segment.getName(), (FieldType) segment.getType().orElse(null)));
    }
    builder.setLength(builder.length() - 1);
    if (!parents.isEmpty()) {
      parents.remove(parents.size() - 1);
    }
    return new ColumnPath(builder.toString(), parents, name);
  }

  /**
   * Adds a new column to the table view.
   */
  @Override
  public void addTableColumn() {
    if (!canModify(Feature.ADD_FIELD)) {
      return;
    }
    t3.utils.docsview.dialogs.AddColumnDialog dialog = new t3.utils.docsview.dialogs.AddColumnDialog(getShell());
    int result = dialog.open();
    // The shell is re-activated after the dialog closes so keyboard focus returns to the view.
    SwtUtils.forceActive(getShell());
    if (result != 0) {
      return;
    }
    String fieldName = dialog.getFieldName();
    FieldType type = dialog.getFieldType();
    // Dotted names are refused because the column name is a single field name; the column is added
    // to the table view only, not written to the database.
    if (fieldName.indexOf('.') >= 0) {
      Dialogs.showWarning(getShell(), "Add Table Column", "Field names cannot contain a '.'");
      return;
    }
    if (fieldName != null && !fieldName.isEmpty()) {
      viewContainer.getTableView().addColumn(fieldName, type);
    }
  }

  @Override
  public void onViewActivated() {}

  /**
   * @return the last dirty editor window and the number of dirty editor windows.
   */
  public Pair getDirtyEditors() {
    // The pair holds the last dirty editor found, or null when none, and the number of dirty
    // editors.
    t3.utils.json.JsonEditorWindow last = null;
    int count = 0;
    for (t3.utils.json.JsonEditorWindow window : (Collection<t3.utils.json.JsonEditorWindow>) childWindows.values()) {
      if (window.isDirty()) {
        count++;
        last = window;
      }
    }
    return new Pair(last, Integer.valueOf(count));
  }

  /**
   * Opens a JSON viewer for the selected document, or activates an open one.
   */
  @Override
  public void viewDocumentJson() {
    // One viewer per document: a second request activates the open viewer, and the viewer removes
    // its entry when closed.
    FieldNode field = viewContainer.getFocusedField();
    if (field != null && field.getRootNode() != null) {
      DocumentField document = field.getRootNode();
      if (document == null) {
        return;
      }
      if (jsonViewers.containsKey(document)) {
        ((t3.utils.json.JsonViewerWindow) jsonViewers.get(document)).getShell().setActive();
        return;
      }
      // The viewer renders the document in whichever export format is chosen, without type hints.
      t3.utils.json.JsonViewerWindow viewer = new t3.utils.json.JsonViewerWindow(getShell(),
        (Function<t3.utils.export.ExportFormat, String>) format -> new t3.utils.io.JsonRenderer().withFormat(format)
          .render(document, app.utils.TypeHints.NONE).text, () -> jsonViewers.remove(document));
      jsonViewers.put(document, viewer);
      viewer.setTitle("Document JSON Viewer");
      viewer.setDocument(document);
      viewer.open();
    }
  }

  @Override
  public void editDocumentJson() {
    if (isBlockedByReadOnly("document modification")) {
      return;
    }
    openJsonEditor((Function<EditorRequest, CaretPosition>) request -> new CaretPosition(0, 0));
  }

  /**
   * Loads the selected document from the database and opens it in the JSON editor.
   *
   * @param caretPosition computes the initial caret position of the editor
   */
  @Override
  public void openJsonEditor(Function caretPosition) {
    if (isBlockedByReadOnly("document modification")) {
      return;
    }
    FieldNode field = viewContainer.getFocusedField();
    if (field != null && field.getRootNode() != null) {
      DocumentField document = field.getRootNode();
      if (document == null) {
        return;
      }
      // The editor works on a fresh copy fetched by _id, so a document without an _id cannot be
      // edited this way.
      Object id = document.getChildValue();
      if (document.getChild() == null) {
        Dialogs.showWarning(getShell(), "Document JSON Editor", "No document _id available.");
        return;
      }
      showActivity("Retrieving document...");
      loading = true;
      awaitingResult = true;
      // The callback finishes the operation first, then opens the editor with the fetched and the
      // shown document, or reports the failure when nothing was loaded.
      QueryRequest request = documentOps.fetchDocument(getConnection(), database, collection, id, this,
        (BiConsumer<DocumentField, Throwable>) (loaded, e) -> {
          onOperationFinished();
          if (loaded == null) {
            Shell shell = getShell();
            if (SwtUtils.isDisposed(shell)) {
              Logger.error("Couldn't retrieve document to edit");
              return;
            }
            Dialogs.showError(shell, "Document JSON Editor", "Couldn't retrieve document to edit", e);
            return;
          }
          documentJsonEditor.openEditor(loaded, document, caretPosition);
        });
      // Turning enabledState off keeps the fetch query from replacing lastQuery.
      enabledState = false;
      setActiveRequest(request);
    }
  }

  /**
   * Writes the contents of the selected binary field to a file.
   */
  protected void exportBinary() {
    FieldNode field = viewContainer.getSelectedField();
    if (field == null) {
      return;
    }
    if (field.getFieldType() != FieldType.BINARY) {
      return;
    }
    Shell shell = getShell();
    // The save dialog proposes the field name as file name; a cancelled dialog returns null and
    // nothing is written.
    String path = ((t3.utils.swt.SaveFileDialog) ((t3.utils.swt.SaveFileDialog) new t3.utils.swt.SaveFileDialog(shell,
      "Select target").withFilters(app.utils.FileFilters.ALL_FILES)).withFileName(field.getName())).open();
    if (path == null) {
      return;
    }
    File file = new File(path);
    // Errors and the success message are shown asynchronously on the shell's display, and only
    // while the shell still exists.
    documentOps.exportBinary(field, file,
      (Consumer<Exception>) e -> showAsyncError(shell, new ErrorText("Export File", "Error writing to file"), e),
      () -> {
        if (SwtUtils.isDisposed(shell)) {
          return;
        }
        shell.getDisplay().asyncExec(() -> {
          if (SwtUtils.isDisposed(shell)) {
            return;
          }
          Dialogs.showInfo(shell, "Export File", " Binary field contents exported to " + file.getAbsolutePath());
        });
      });
  }

  /**
   * A disposed shell drops the error silently.
   */
  private static void showAsyncError(Shell shell, ErrorText text, Throwable e) {
    if (shell.isDisposed()) {
      return;
    }
    shell.getDisplay().asyncExec(new ErrorDialogRunnable(shell, text, e));
  }

  public void setLoading(boolean loading) {
    this.loading = loading;
  }

  public void setAwaitingResult(boolean awaitingResult) {
    this.awaitingResult = awaitingResult;
  }

  /**
   * Loads the contents of a file into the selected binary field.
   */
  protected void importBinary() {
    Optional selected = getBinaryFieldForImport();
    if (selected.isEmpty()) {
      return;
    }
    FieldNode field = (FieldNode) selected.get();
    Shell shell = getShell();
    Optional file = chooseImportFile(shell);
    if (file.isEmpty()) {
      return;
    }
    documentOps.importBinary(getConnection(), database, collection, this, field, (File) file.get(),
      (Consumer<Exception>) e -> showAsyncError(shell, new ErrorText("Export File", "Error reading from file"), e));
  }

  /**
   * A field qualifies only if it is binary, has a parent, is not a document's top-level _id and
   * belongs to a document whose root end is present.
   */
  private Optional getBinaryFieldForImport() {
    FieldNode field = viewContainer.getSelectedField();
    if (field == null) {
      return Optional.empty();
    }
    if (field.getFieldType() != FieldType.BINARY) {
      return Optional.empty();
    }
    String title = "Load from File";
    FieldNode parent = field.getParent();
    if (parent == null) {
      Dialogs.showWarning(getShell(), title, "Field has no parent");
      Logger.error("edit value: field has no parent");
      return Optional.empty();
    }
    if (field.isChildOfDocument() && field.getName().equals("_id")) {
      Dialogs.showWarning(getShell(), title, "_id field cannot be changed");
      return Optional.empty();
    }
    if (parent.getRootEnd() == null) {
      reportError(title, new Exception("_id field is currently excluded."));
      Logger.error("edit value: document has no ID");
      return Optional.empty();
    }
    return Optional.of(field);
  }

  /**
   * Lets the user select a file for import and confirm the loading of large files.
   */
  private Optional chooseImportFile(Shell shell) {
    File file = ((t3.utils.swt.OpenFileDialog) new t3.utils.swt.OpenFileDialog(shell, "Select file to import")
      .withFilters(app.utils.FileFilters.ALL_FILES)).open();
    if (file == null) {
      return Optional.empty();
    }
    try {
      long size = Files.size(file.toPath());
      // Files larger than 100000 bytes need confirmation: 250000 bytes prompts, exactly 100000
      // does not.
      if (size > 100000L && !Dialogs.confirm(getShell(), "Import File",
        String.format("The selected file has size of %d bytes.%n%nAre you sure you want to load this file?",
          Long.valueOf(size)))) {
        return Optional.empty();
      }
    } catch (IOException e) {
      Dialogs.showError(getShell(), "Execution Error", "Could not compute size of file. Please try again.", e);
      Logger.error(e, "Could not compute size of file.");
      return Optional.empty();
    }
    return Optional.of(file);
  }

  /**
   * Sets the background color for this Composite and its components.
   */
  @Override
  public void setBackground(Color color) {
    super.setBackground(color);
    SwtUtils.setBackground(toolbarComposite, color);
    // The nav toolbar's separator controls are recolored as well, so the toolbar row looks
    // uniform.
    if (!SwtUtils.isDisposed(navToolBar)) {
      navToolBar.setBackground(color);
      applyToolbarBackground(color);
    }
    SwtUtils.setBackground(pageSizeLeftLabel, color);
    SwtUtils.setBackground(pageSizeRightLabel, color);
    SwtUtils.setBackground(rangeLabel, color);
    SwtUtils.setBackground(leftComposite, color);
    SwtUtils.setBackground(rightComposite, color);
    SwtUtils.setBackground(viewOptionsToolBar, color);
    // Only the view that is currently shown is recolored.
    if (viewContainer != null) {
      if (isTableView()) {
        SwtUtils.setBackground(viewContainer.getTableView().control, color);
      } else if (isTreeView()) {
        SwtUtils.setBackground(viewContainer.getTreeView().control, color);
      }
    }
  }

  /**
   * Separator items may carry a control; disposed items are skipped.
   */
  private void applyToolbarBackground(Color color) {
    for (ToolItem item : (List<ToolItem>) toolBarControls) {
      if (!SwtUtils.isDisposed(item)) {
        SwtUtils.setBackground(item.getControl(), color);
      }
    }
  }

  /**
   * Sets the foreground color for this Composite and its components.
   */
  @Override
  public void setForeground(Color color) {
    super.setForeground(color);
    SwtUtils.setForeground(toolbarComposite, color);
    SwtUtils.setForeground(navToolBar, color);
    SwtUtils.setForeground(pageSizeLeftLabel, color);
    SwtUtils.setForeground(pageSizeRightLabel, color);
    SwtUtils.setForeground(rangeLabel, color);
    SwtUtils.setForeground(leftComposite, color);
    SwtUtils.setForeground(viewOptionsToolBar, color);
    if (viewContainer != null) {
      if (isTableView()) {
        SwtUtils.setForeground(viewContainer.getTableView().control, color);
      } else if (isTreeView()) {
        SwtUtils.setForeground(viewContainer.getTreeView().control, color);
      }
    }
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    applyEnabledState(EnabledState.of(enabled));
    setNavigationEnabled(enabled);
  }

  /**
   * Covers the toolbar widgets only; the view container's controls are handled separately by
   * disable and restore.
   */
  private void applyEnabledState(EnabledState state) {
    boolean enabled = state.isEnabled();
    if (!SwtUtils.isDisposed(navToolBar)) {
      navToolBar.setEnabled(enabled);
    }
    if (!SwtUtils.isDisposed(pageSizeCombo)) {
      pageSizeCombo.setEnabled(enabled);
    }
    if (!SwtUtils.isDisposed(viewTypeCombo)) {
      viewTypeCombo.setEnabled(enabled);
    }
    if (!SwtUtils.isDisposed(viewOptionsItem)) {
      viewOptionsItem.setEnabled(enabled);
    }
    if (!SwtUtils.isDisposed(viewOptionsToolBar)) {
      viewOptionsToolBar.setEnabled(enabled);
    }
  }

  public boolean validateJson(String json, boolean silent) throws JsonParseException2 {
    return documentOps.validateJson(json, silent);
  }

  /**
   * Without a combo or selection, or with an index outside the enum, TREE is returned.
   */
  protected DocsViewType getSelectedViewType() {
    if (viewTypeCombo == null) {
      return DocsViewType.TREE;
    }
    return (DocsViewType) app.utils.EnumUtils.enumAt(DocsViewType.class, viewTypeCombo.getSelectionIndex())
      .orElse(DocsViewType.TREE);
  }

  protected void setViewTypeSelection(DocsViewType viewType) {
    if (null == viewTypeCombo) {
      return;
    }
    // The combo items were created from DocsViewType.values(), so the ordinal equals the item
    // index.
    viewTypeCombo.select(viewType.ordinal());
  }

  /**
   * Determines whether nodes are expanded automatically.
   */
  public void setAutoExpand(boolean autoExpand) {
    // viewContainer must exist, since the table view is updated before the flag is stored.
    viewContainer.getTableView().setAutoExpand(autoExpand);
    this.autoExpand = autoExpand;
  }

  /**
   * Updates the toolbar icons.
   *
   * @param force if true, the light variant of the icons is used.
   */
  public void setForceLightIcons(boolean force) {
    // createFindItem and the toolbar creation must have run, because each item is updated without
    // a null check.
    Function provider = iconProvider(IconMode.of(force));
    findItem.setImage((Image) provider.apply(IconKey.InTableSearch));
    firstPageItem.setImage((Image) provider.apply(IconKey.FirstPage));
    prevPageItem.setImage((Image) provider.apply(IconKey.PrevPage));
    nextPageItem.setImage((Image) provider.apply(IconKey.NextPage));
    viewOptionsItem.setImage((Image) provider.apply(IconKey.CogWheel));
  }

  /**
   * Light mode creates a new icon cache on each call; otherwise images come from the shared
   * registry.
   */
  protected Function iconProvider(IconMode mode) {
    Function provider = (Function<IconKey, Image>) IconRegistry::get;
    if (mode.forcesLightMode()) {
      t3.utils.gui.icons.LightIconCache lightIcons = new t3.utils.gui.icons.LightIconCache();
      provider = (Function<IconKey, Image>) icon -> lightIcons.get(icon);
    }
    return provider;
  }

  /**
   * Expands all the nodes of the tree.
   */
  public void expandAll() {
    viewContainer.getTreeView().getViewer().expandAll();
  }

  public DocumentOperations getDocumentOperations() {
    return documentOps;
  }

  @Override
  public boolean isBusy() {
    return busy;
  }

  /**
   * Each call adds its own dispose listener for the task it is given, so earlier tasks are
   * cancelled at dispose as well.
   */
  public void setPendingTask(TimerTask pendingTask) {
    this.pendingTask = pendingTask;
    addDisposeListener(event -> t3.utils.scheduling.Timers.cancel(pendingTask));
  }

  public app.utils.gui.QueryTimerLabel getQueryTimer() {
    return queryTimer;
  }

  public void applyFilter(t3.eldanex.gui.filter.FilterKind kind, String expression) {
    if (viewContainer != null) {
      viewContainer.applyFilter(kind, expression);
    }
  }

  public void clearFilter(t3.eldanex.gui.filter.FilterKind kind) {
    if (viewContainer != null) {
      viewContainer.clearFilter(kind);
    }
  }

  /**
   * A disposed view drops the result before the request check.
   */
  private void handleCountResult(CountPresentation presentation, QueryRequest request, Long count, Throwable e) {
    if (isDisposed()) {
      return;
    }
    // ignore late count results of replaced requests
    if (!request.equals(getActiveRequest())) {
      Logger.debug("Discarding cancelled count result for " + request);
      return;
    }
    // The operation is finished before the result is presented, so the dialog appears with the
    // controls already restored.
    onOperationFinished();
    if (e == null) {
      if (presentation.showsDialog()) {
        showCountDialog(new CountResult(count.longValue()));
      } else {
        showCount(new CountResult(count.longValue()));
      }
    } else {
      Logger.warn(e);
      showErrorDetails("Document Count", "Couldn't determine document count", e);
      clearCount();
    }
  }
}
