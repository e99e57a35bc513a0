/*
 * Drives a tab that reads the server's system.profile collection for one database, groups the
 * profiled operations and, for a chosen group, shows the matching operations, their query code and
 * their explain plan. Construction builds a server selector and a stack that switches between a
 * spinner view and the results area. connect then fixes the target connection and calls
 * refreshAfterConnect, which loads the collections and calls refreshStatus. refreshStatus reads
 * the profiling state off the UI thread, then on the display thread picks a banner and either runs
 * runGroupByQuery or clears the panes. Fields hold the state these steps share: the connections,
 * the database, the grouping mode, the duration stage and the permission code. getSavedState
 * writes several of them out, and the restoring constructor reads them back once the connection
 * returns.
 */
package t3.eldanex.gui.profiler;

import t3.utils.aggregation.core.AggregationOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.NodeSelector;
import app.eldanex.gui.ObjectType;
import t3.eldanex.gui.profiler.model.DurationFilters;
import t3.eldanex.gui.profiler.model.ProfilerException;
import t3.eldanex.gui.profiler.model.ProfilerMessages;
import t3.eldanex.gui.profiler.model.ProfilingInfo;
import t3.eldanex.gui.profiler.query.ProfilerQueries;
import t3.eldanex.gui.profiler.query.ProfilerState;
import t3.eldanex.gui.profiler.query.ResultFields;
import t3.eldanex.gui.selector.ServerSelector;
import t3.eldanex.gui.shell.ShellProfilerOptions;
import app.utils.AppRuntime;
import app.utils.Feature;
import app.utils.ParentRefreshable;
import t3.utils.aggregation.core.AggregationCursor;
import t3.utils.aggregation.core.ProfileEntry;
import app.utils.connman.Connection;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;
import t3.utils.content.TabContent;
import app.utils.document.DocumentField;
import t3.utils.explain.ExplainPlan;
import t3.utils.explain.view.ExplainPanelType;
import t3.utils.explain.view.ExplainPanel;
import app.utils.gui.ProgressSpinner;
import app.utils.gui.SpinnerStyle;
import app.utils.gui.SpinnerFactory;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.prefs.MessageSeverity;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.PipelineBar;
import t3.utils.swt.StyledStrings;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.DocumentTab2;
import t3.utils.telemetry.Telemetry;
import t3.utils.text.date.DateFormats;

/**
 * Two connections are kept in state. The profiled connection is the one the tab was opened on, and
 * it is what getConnection and saved state report. The target connection is the one every query
 * runs against, and it changes with connect and with the server selector.
 */
public class QueryProfilerTab extends DocumentTab2 implements ParentRefreshable, TabContent, Persistable {
   /**
    * Hosting tab. Its title and error flag are set from here, and its disposal is tied to the
    * pending connect task through onDispose.
    */
   private ClosableTab tabItem;
   /**
    * Null only in the restoring path until restoreConnection hands back a connection;
    * getConnection and getSavedState check for that.
    */
   ProfilerConnection state;
   String database;

   /**
    * Cursor for the grouped profile query, rebuilt on each runGroupByQuery and handed to the
    * group-by table.
    */
   private AggregationCursor groupByQuery;
   /**
    * Collection names read by loadCollections, system.profile excluded, passed to
    * ProfilerQueries.collectionFilter along with the current selection.
    */
   private final List collectionNames = new ArrayList();
   /**
    * Permission/state code from the last status read, tested only through ProfilerState
    * predicates; refreshStatus may overwrite it with NO_PERMISSION.
    */
   byte profilingStatus;

   ProfilingInfo profilingInfo;
   /**
    * True groups by query shape, false by exact query; createControls replaces this initial true
    * with false when it preselects Exact query.
    */
   boolean groupByQueryHash = true;
   /**
    * Duration stage last built by buildGroupByFilters. runResultsQuery reuses it so results match
    * the filter the group-by table used, and it falls back to the combo text only while this is
    * null.
    */
   private Document durationFilter;
   private ServerSelector serverSelector;
   /** The state a restored tab was built from; saved again while its connection is not back. */
   private TabState restoredState;
   /**
    * Switches contentComposite between the spinner view and the results area through showLoading
    * and showResults.
    */
   private final StackLayout stackLayout = new StackLayout();
   private Composite contentComposite;
   private Composite loadingComposite;
   private ProgressSpinner spinner;
   private Label statusLabel;
   private Composite resultsComposite;
   private ProfilerMessagePanel infoBanner;
   HoverCanvas profilerToggle;
   Button exactQueryButton;
   Button queryShapeButton;
   Combo collectionCombo;
   Combo durationCombo;
   private QueryResultsPanel groupByTable;
   QueryResultsPanel resultsTable;
   private MongoShellProfilerPanel profileDetails;
   private ExplainPanel explainPlan;
   /**
    * Reads the profiling status and settings; refreshStatus calls it off the UI thread.
    */
   final ProfilerStatusFetcher profilerService = new ProfilerStatusFetcher();
   /**
    * Set by createExplainPanel and createResultsPanel; true shows the real pane, false the
    * placeholder.
    */
   private Consumer explainToggle;
   private Consumer resultsToggle;
   private static final String TAB_NAME = "QueryProfilerTab";

   /**
    * Runs initialize only after construction, so the constructor's init and connect have already
    * run by then.
    */
   public static QueryProfilerTab create(Composite parent, Connection connection, String db, ClosableTab tabItem) {
      QueryProfilerTab tab = new QueryProfilerTab(parent, connection, db, tabItem);
      tab.initialize();
      return tab;
   }

   /**
    * The feature prompt in init decides what follows. If it is declined, serverSelector stays
    * null, no panels are built and no connection is attempted. Otherwise the connect task is tied
    * to the tab's disposal.
    */
   public QueryProfilerTab(Composite parent, Connection connection, String db, ClosableTab tabItem) {
      super(parent, 0, connection);
      this.setLayout(GridLayoutBuilder.createDefault().build());
      this.state = new ProfilerConnection(connection);
      this.database = db;
      this.tabItem = tabItem;
      this.init();
      if (null != this.serverSelector) {
         this.onDispose(this.connect());
      }
   }

   /**
    * Hands this tab and the pending task to DisposeCancelListener, which the hosting tab notifies
    * when it is disposed.
    */
   private void onDispose(ConnectTask task) {
      this.tabItem.addDisposeListener(new DisposeCancelListener(this, task));
   }

   /**
    * Base for the restoring constructor. It builds no state, selector or panels, so state stays
    * null until a connection is supplied.
    */
   public QueryProfilerTab(Composite parent, String db, ClosableTab tabItem) {
      super(parent, 0, null);
      this.setLayout(GridLayoutBuilder.createDefault().build());
      this.database = db;
      this.tabItem = tabItem;
   }

   /**
    * Marks the tab as failed if the feature is declined. Otherwise it prepares ProfilerQueries for
    * the profiled connection and builds the selector and panels, leaving the spinner view up with
    * a status line until showResults replaces it.
    */
   private void init() {
      this.updateTitle();
      if (!AppRuntime.promptForFeature(this.getShell(), Feature.QUERY_PROFILER)) {
         if (!SwtUtils.isDisposed(this.tabItem)) {
            this.tabItem.setError(true);
         }

      } else {
         ProfilerQueries.initialize(this.state.getProfiledConnection());
         this.createServerSelector(this, this.state.getProfiledConnection());
         this.createPanels(this);
         this.showLoading();
         this.setStatusMessage("Connecting...");
      }
   }

   /**
    * Returns a task whose future completes with a ConnectOutcome in both branches, so callers can
    * attach follow-up work without knowing whether a replica set was involved.
    */
   private ConnectTask connect() {
      ConnectTask result;
      // Replica sets go through QueryConnector asynchronously. UI updates are posted to the
      // display thread and skipped if the tab was closed in the meantime.
      if (this.state.getProfiledConnection().isReplicaSet()) {
         ConnectionConfig config = ConnectionManager.getInstance().findConfig(this.state.getProfiledConnection().getId(), this.getParent().getShell(), true);
         QueryConnector task = new QueryConnector();
         result = task.connect(config, this.state);
         result.getFuture().thenApply((outcome) -> {
            SwtUtils.runInDisplay(() -> {
               if (!SwtUtils.isDisposed(this.tabItem)) {
                  boolean failed;
                  // An outcome fails when either the connection or its member check reports an
                  // error; a connection error takes precedence for the dialog shown.
                  if (!outcome.hasError() && !outcome.getCheck().hasError()) {
                     failed = false;
                  } else {
                     failed = true;
                  }

                  boolean error = failed;
                  Iterator iterator;
                  Connection conn;
                  if (error) {
                     if (outcome.hasError()) {
                        MessageDialogs.showThrowableDialog(this.getShell(), "Error connecting ", outcome.getError());
                        if (null != this.tabItem) {
                           this.tabItem.setError(true);
                        }
                     } else {
                        MessageDialogs.showErrorMessage(this.getShell(), "Error connecting to replica members ", outcome.getCheck().getErrorMessage());
                        if (null != this.tabItem) {
                           this.tabItem.setError(true);
                        }
                     }
                  } else {
                     this.state.setTargetConnection(outcome.getConnection());
                     this.bindServer(this.state.getTargetConnection());
                     // Each connection in the check's rows is pushed into the selector in turn and
                     // the selector is repopulated; after the loop the selector holds the last
                     // row's connection.
                     iterator = outcome.getCheck().getRows().iterator();

                     while(iterator.hasNext()) {
                        Object object = iterator.next();
                        conn = (Connection)object;
                        this.serverSelector.setConnection(conn);
                        this.serverSelector.populate();
                        this.serverSelector.refresh();
                        this.serverSelector.getParent().layout(true, true);
                     }

                     this.refreshAfterConnect();
                  }

               }
            });
            return outcome;
         }).exceptionally((e) -> {
            return new ConnectOutcome(e);
         });
      } else {
         // Non-replica-set servers are profiled through the opened connection itself. The refresh
         // therefore starts right away, and the returned task is already complete with an empty
         // check.
         this.state.setTargetConnection(this.state.getProfiledConnection());
         this.bindServer(this.state.getTargetConnection());
         this.refreshAfterConnect();
         ConnectionCheck check = ConnectionCheck.empty();
         CompletableFuture future = CompletableFuture.completedFuture(new ConnectOutcome(this.state.getProfiledConnection(), check));
         result = new ConnectTask(future);
      }

      return result;
   }

   /**
    * Rebuilds a saved tab. The restore begins immediately, but the panels, connection and saved
    * choices are applied only once restoreConnection supplies the connection; until then
    * getSavedState returns tabState unchanged.
    */
   public QueryProfilerTab(TabState tabState, ComponentParams params) {
      this((Composite)params.get("parent"), (String)tabState.get("database"), (ClosableTab)params.get("tabItem"));
      this.restoredState = tabState;
      this.beginRestore();
      this.restoreConnection(tabState, (Consumer<Connection>) (connection) -> {
         this.state = new ProfilerConnection(connection);
         this.init();
         this.layout(true, true);
         if (null == this.serverSelector) {
            return;
         }
         // Deferred through runWhenReady. After connecting, the saved target, database, duration
         // index, grouping mode and collection index are reapplied, and then the tab refreshes.
         this.runWhenReady(() -> {
            ConnectTask task = this.connect();
            this.onDispose(task);
            task.getFuture().thenAccept((outcome) -> {
               SwtUtils.runInDisplay(() -> {
                  if (!SwtUtils.isDisposed(this.tabItem)) {
                     boolean failed;
                     if (!outcome.hasError() && !outcome.getCheck().hasError()) {
                        failed = false;
                     } else {
                        failed = true;
                     }

                     boolean error = failed;
                     if (!error) {
                        this.state.setTargetConnection(outcome.getConnection());
                        this.serverSelector.assignConnection(this.state.getTargetConnection());
                        this.updateConnection(this.state.getTargetConnection(), (String)tabState.get("database"));
                        // Saved values are selection indexes, so they only point at the same item
                        // if the combo entries come back in the same order; the collection index
                        // is applied by loadCollections after it refills that combo.
                        this.durationCombo.select((Integer)tabState.get("resultsForCombo"));
                        this.groupByQueryHash = (Boolean)tabState.get("isGroupByQueryHash");
                        // Both buttons are set, because setting one programmatically does not
                        // update the other of the pair.
                        this.exactQueryButton.setSelection(!this.groupByQueryHash);
                        this.queryShapeButton.setSelection(this.groupByQueryHash);
                        this.loadCollections((Integer)tabState.get("collectionCombo"));
                        this.refresh();
                     }
                  }
               });
            }).exceptionally((e) -> {
               SwtUtils.runInDisplay(() -> {
                  MessageDialogs.showThrowableDialog(this.getShell(), "Error connectiong", e);
               });
               return null;
            });
         });
      });
   }

   /**
    * Example: database sales gives the title "Query Profiler - sales"; a blank database leaves
    * just "Query Profiler".
    */
   public void updateTitle() {
      if (!SwtUtils.isDisposed(this.tabItem)) {
         StyledString string = new StyledString("Query Profiler");
         if (StringUtils.isNotBlank(this.database)) {
            string.append(" - " + this.database);
         }

         this.tabItem.setTitle(string);
      }
   }

   /**
    * The selector starts with the profiled connection and the current database; bindServer later
    * points it at the target connection.
    */
   private void createServerSelector(Composite parent, Connection connection) {
      Composite serverPanel = new Composite(parent, 0);
      serverPanel.setLayoutData(GridDataBuilder.createFilled().grab(true, false).build());
      serverPanel.setLayout(GridLayoutBuilder.createDefault().margins(0, 0, 5, 0).spacing(8, 0).columns(2).build());
      this.serverSelector = ServerSelector.create(serverPanel, connection, this.database, null, ObjectType.NONE, false);
      this.serverSelector.setLayoutData(GridDataBuilder.createFilled().grab(true, false).build());
   }

   /**
    * Points the selector at the connection and registers two listeners. A server change makes the
    * selector's connection the target; a database change adopts the selector's database. Both then
    * re-check the feature, return to the spinner, clear the tables and rerun the status and
    * group-by refresh.
    */
   private void bindServer(Connection connection) {
      this.serverSelector.setConnection(connection);
      this.serverSelector.populate();
      this.serverSelector.refresh();
      this.serverSelector.getParent().layout(true, true);
      this.serverSelector.onConnectionChanged(() -> {
         this.state.setTargetConnection(this.serverSelector.getConnection());
         if (AppRuntime.promptForFeature(this.getShell(), Feature.QUERY_PROFILER)) {
            this.showLoading();
            this.resetResults();
            // Keeps the tab's database when the server changes, so the new server is profiled for
            // the same database name.
            this.serverSelector.selectDatabase(this.database);
            this.updateConnection(this.state.getTargetConnection(), this.database);
            this.refreshAfterConnect();
            this.refresh();
            this.refreshLayout();
         }
      });
      this.serverSelector.onDatabaseChanged(() -> {
         this.database = this.serverSelector.getDatabase();
         if (AppRuntime.promptForFeature(this.getShell(), Feature.QUERY_PROFILER)) {
            this.showLoading();
            this.resetResults();
            this.updateConnection(this.state.getTargetConnection(), this.database);
            this.refreshAfterConnect();
            this.refresh();
            this.refreshLayout();
         }
      });
      this.serverSelector.getParent().layout(true, true);
   }

   /**
    * Writes only while the spinner view is on top, so late messages cannot touch the label once
    * results are showing. The label's grandparent is the loading panel, which is laid out again so
    * longer text fits.
    */
   private void setStatusMessage(String message) {
      if (SwtUtils.isDisposed(this.statusLabel)) {
         return;
      }

      if (this.stackLayout.topControl == this.loadingComposite) {
         this.statusLabel.setText(message);
         this.statusLabel.getParent().getParent().layout(true, true);
      }

   }

   /**
    * Both the loading view and the results area are built up front; afterwards only the stack's
    * top control changes.
    */
   private void createPanels(Composite parent) {
      this.stackLayout.marginHeight = 0;
      this.stackLayout.marginWidth = 8;
      this.contentComposite = new Composite(parent, 0);
      this.contentComposite.setLayoutData(GridDataBuilder.createFilled().align(4, 4).grab(true, true).build());
      this.contentComposite.setLayout(this.stackLayout);
      this.loadingComposite = this.createLoadingView(this.contentComposite);
      this.createResultsArea(this.contentComposite);
      this.spinner.start();
      this.stackLayout.topControl = this.loadingComposite;
      this.contentComposite.layout();
   }

   /**
    * Two stacked cells: the spinner, and below it the status label that setStatusMessage writes
    * to.
    */
   private Composite createLoadingView(Composite parent) {
      Composite panel = new Composite(parent, 0);
      panel.setLayout(GridLayoutBuilder.createCompact().margins(0, 0, 8, 8).minimumSize(-1, 20).build());
      panel.setLayoutData(GridDataBuilder.createCentered().grab(true, true).align(16777216, 16777216).build());
      Composite spinnerArea = new Composite(panel, 0);
      spinnerArea.setLayout(GridLayoutBuilder.createTight().spacing(0, 0).build());
      spinnerArea.setLayoutData(GridDataBuilder.createCentered().grab(true, true).align(16777216, 16777224).build());
      this.spinner = SpinnerFactory.createSpinner(spinnerArea, 0, SpinnerStyle.Spinner64x64);
      Composite statusArea = new Composite(panel, 0);
      statusArea.setLayout(GridLayoutBuilder.createCompact().build());
      statusArea.setLayoutData(GridDataBuilder.createCentered().grab(true, true).align(16777216, 1).build());
      this.statusLabel = new Label(statusArea, 0);
      this.statusLabel.setLayoutData(GridDataBuilder.createCentered().align(4, 4).grab(true, false).build());
      return panel;
   }

   /**
    * Three rows: the info banner, a scrollable block with the option controls and the group-by
    * table, and a two-column row with the results table beside the query code and explain tabs.
    */
   private void createResultsArea(Composite parent) {
      this.resultsComposite = new Composite(parent, 0);
      this.resultsComposite.setLayout(GridLayoutBuilder.createDefault().spacing(0, 0).minimumSize(0, 8).margins(0, 0, 0, 0).build());
      this.resultsComposite.setLayoutData(GridDataBuilder.createFilled().align(4, 4).grab(true, true).build());
      Composite bannerArea = new Composite(this.resultsComposite, 0);
      bannerArea.setLayout(GridLayoutBuilder.createDefault().spacing(0, 0).minimumSize(0, 0).margins(0, 0, 0, 0).build());
      bannerArea.setLayoutData(GridDataBuilder.createFilled().grab(true, false).build());
      this.createInfoBanner(bannerArea);
      Composite content = new Composite(this.resultsComposite, 2048);
      content.setLayout(GridLayoutBuilder.createDefault().spacing(0, 0).minimumSize(0, 0).margins(0, 0, 0, 0).build());
      content.setLayoutData(GridDataBuilder.createFilled().grab(true, true).build());
      this.createControls(content);
      SwtUtils.enableScrolling(content);
      this.createGroupByTable(content);
      Composite sashForm = new Composite(this.resultsComposite, 0);
      sashForm.setLayout(GridLayoutBuilder.createDefault().columns(2).equalWidth(true).spacing(0, 0).minimumSize(8, 0).margins(0, 0, 0, 8).build());
      sashForm.setLayoutData(GridDataBuilder.createFilled().grab(true, true).build());
      this.createResultsPanel(sashForm);
      this.createExplainPanel(sashForm);
   }

   /**
    * The results table and a placeholder share one stack, so resultsToggle swaps them without
    * rebuilding either.
    */
   private void createResultsPanel(Composite sashForm) {
      StackLayout stackLayout = new StackLayout();
      stackLayout.marginHeight = 0;
      stackLayout.marginWidth = 0;
      Composite parent = new Composite(sashForm, 0);
      parent.setLayoutData(GridDataBuilder.createFilled().grab(true, true).build());
      parent.setLayout(stackLayout);
      Composite resultsPanel = this.createResultsTable(parent);
      Composite emptyPanel = this.createEmptyPanel(parent);
      stackLayout.topControl = emptyPanel;
      // shows the results table once a row is selected, the placeholder otherwise
      this.resultsToggle = (Consumer<Boolean>) (visible) -> {
         stackLayout.topControl = visible ? resultsPanel : emptyPanel;
         resultsPanel.layout(true, true);
      };
      this.resultsToggle.accept(false);
   }

   /**
    * Same arrangement as the results side: the explain tabs and a placeholder share one stack
    * switched by explainToggle.
    */
   private void createExplainPanel(Composite sashForm) {
      StackLayout stackLayout = new StackLayout();
      stackLayout.marginHeight = 0;
      stackLayout.marginWidth = 0;
      Composite parent = new Composite(sashForm, 0);
      parent.setLayoutData(GridDataBuilder.createFilled().grab(true, true).build());
      parent.setLayout(stackLayout);
      Composite explainPanel = this.createExplainTabs(parent);
      Composite emptyPanel = this.createEmptyPanel(parent);
      stackLayout.topControl = emptyPanel;
      // shows the query code and explain plan once a row is selected, the placeholder otherwise
      this.explainToggle = (Consumer<Boolean>) (visible) -> {
         stackLayout.topControl = visible ? explainPanel : emptyPanel;
         parent.layout(true, true);
      };
      this.explainToggle.accept(false);
   }

   /**
    * Each call builds a separate placeholder, since every stack needs a child of its own.
    */
   public Composite createEmptyPanel(Composite parent) {
      Composite panel = new Composite(parent, 2048);
      panel.setLayout(GridLayoutBuilder.createDefault().build());
      panel.setLayoutData(GridDataBuilder.createFilled().align(4, 4).grab(true, true).build());
      Label image = new Label(panel, 0);
      image.setLayoutData(GridDataBuilder.createFilled().align(16777216, 16777224).grab(true, true).build());
      image.setImage(IconRegistry.getIcon(IconKey.Info));
      Label text = new Label(panel, 0);
      text.setLayoutData(GridDataBuilder.createFilled().align(16777216, 1).grab(true, true).build());
      text.setText("Select a result from the table above to see data here.");
      return panel;
   }

   /**
    * Stays hidden until updateInfoMessage or showUnsupportedMessage has text for it.
    */
   private void createInfoBanner(Composite parent) {
      this.infoBanner = new ProfilerMessagePanel(parent, MessageSeverity.INFO);
      this.infoBanner.hide();
   }

   /**
    * One row holds the profiler on/off toggle, a toolbar whose tooltip carries the profiler info
    * text, and the grouping choice. Their listeners are separate classes that call back into this
    * tab.
    */
   private void createControls(Composite parent) {
      Composite options = new Composite(parent, 0);
      options.setLayout(GridLayoutBuilder.createTight().spacing(0, 0).margins(8, 8, 5, 5).columns(4).build());
      options.setLayoutData(GridDataBuilder.createCentered().align(4, 4).grab(true, false).build());
      new Label(options, 0).setText("Profiler");
      this.profilerToggle = new HoverCanvas(options, 0);
      // Starts unchecked; updateToggle sets the real state once the profiling info has been read.
      this.profilerToggle.setChecked(false);
      this.profilerToggle.addToggleListener(new ProfilerEnableListener(this));
      ToolBar bar = (ToolBar)WidgetFactory2.toolBarFactory.create(options);
      bar.setLayoutData(GridDataBuilder.createCentered().align(16384, 16777216).grab(false, false).build());
      SwtUtils.setTooltip(bar, ProfilerMessages.QUERY_PROFILER_INFO_MESSAGE.getMessage(), 200);
      Composite radioArea = new Composite(options, 0);
      radioArea.setLayoutData(GridDataBuilder.createFilled().grab(true, true).align(16777224, 16777216).build());
      radioArea.setLayout(GridLayoutBuilder.createDefault().columns(3).build());
      new Label(radioArea, 0).setText("Group by:");
      this.exactQueryButton = new Button(radioArea, 16);
      this.exactQueryButton.setLayoutData(GridDataBuilder.createFilled().build());
      this.exactQueryButton.setText("Exact query");
      this.exactQueryButton.setSelection(true);
      // Matches the preselected Exact query button, overriding the field's initial true.
      this.groupByQueryHash = false;
      this.exactQueryButton.addSelectionListener(new ProfilerOffListener(this));
      this.queryShapeButton = new Button(radioArea, 16);
      this.queryShapeButton.setLayoutData(GridDataBuilder.createFilled().build());
      this.queryShapeButton.setText("Query shape");
      this.queryShapeButton.setSelection(false);
      this.queryShapeButton.addSelectionListener(new ProfilerOnListener(this));
   }

   /**
    * Records a failed toggle attempt in telemetry. When b is true, turning the profiler on failed;
    * when false, turning it off failed. s carries the detail.
    */
   final void logProfilerToggle(boolean b, String s) {
      if (b) {
         Telemetry.INSTANCE.logQueryProfilerOnFailed(s);
      } else {
         Telemetry.INSTANCE.logQueryProfilerOffFailed(s);
      }

   }

   /**
    * Built before connect sets the target connection; updateConnection later passes the connection
    * actually queried to both tables.
    */
   private void createGroupByTable(Composite parent) {
      Composite table = new Composite(parent, 0);
      table.setLayout(GridLayoutBuilder.createDefault().build());
      table.setLayoutData(GridDataBuilder.createFilled().align(4, 4).span(2, 1).grab(true, true).build());
      this.groupByTable = new ProfilerFilterBar(this, table, this.state.getTargetConnection(), ResultsViewMode.GROUP_BY_TABLE);
   }

   private Composite createResultsTable(Composite parent) {
      Composite table = new Composite(parent, 2048);
      table.setLayout(GridLayoutBuilder.createDefault().build());
      table.setLayoutData(GridDataBuilder.createFilled().align(4, 4).grab(true, true).build());
      this.resultsTable = new ProfilerResultsPanel(this, table, this.state.getTargetConnection(), ResultsViewMode.RESULTS_TABLE);
      return table;
   }

   /**
    * Switching between the two tabs is handled by ResultsToggleListener.
    */
   private Composite createExplainTabs(Composite parent) {
      PipelineBar tabFolder = new PipelineBar(parent, true);
      tabFolder.setLayoutData(GridDataBuilder.createFilled().align(4, 4).grab(true, true).build());
      tabFolder.addTab("Query Code", this.createProfileView(tabFolder));
      this.explainPlan = new ExplainPanel(tabFolder, ExplainPanelType.QUERY_PROFILER);
      tabFolder.addTab("Explain plan", this.explainPlan);
      tabFolder.addSelectionListener(new ResultsToggleListener(this));
      return tabFolder;
   }

   /**
    * Receives groupByQuery as it stands when the panel is built.
    */
   private Composite createProfileView(Composite parent) {
      this.profileDetails = new MongoShellProfilerPanel(parent, 0, ShellProfilerOptions.QUERY_PROFILER);
      this.profileDetails.setLayout(GridLayoutBuilder.createTight().columns(1).equalWidth(false).minimumSize(0, 5).spacing(8, 5).margins(0, 0, 0, 0).build());
      this.profileDetails.setLayoutData(GridDataBuilder.createCentered().align(4, 4).grab(true, true).build());
      this.profileDetails.setContentLayout(GridDataBuilder.createCentered().align(4, 4).grab(true, true).build());
      this.profileDetails.initTitle();
      this.profileDetails.initFilters();
      this.profileDetails.initButtons();
      this.profileDetails.setData(this.groupByQuery);
      return this.profileDetails;
   }

   /**
    * Columns are torn down and rebuilt each time because the group-by columns depend on
    * groupByQueryHash; the results table always gets the same column set.
    */
   private void refreshTables() {
      this.groupByTable.disposeTable();
      this.groupByTable.buildColumns(ResultFields.getGroupByTableColumns(this.groupByQueryHash));
      this.resultsTable.disposeTable();
      this.resultsTable.buildColumns(ResultFields.getResultsTableColumns());
   }

   /**
    * With a target connection, it loads the collections with "All collections" selected and
    * fetches the status, recording it. Without one, only the title and layout are refreshed.
    */
   private void refreshAfterConnect() {
      this.updateTitle();
      if (null != this.state.getTargetConnection()) {
         this.setStatusMessage("Connecting to " + this.state.getTargetConnection().getDisplayName());
         this.loadCollections(0);
         this.refreshStatus(true);
      }

      this.layout(true, true);
      this.refreshLayout();
   }

   /**
    * Keeps the tab and both tables on the same connection and database; the selector is not
    * touched here.
    */
   private void updateConnection(Connection connection, String db) {
      this.state.setTargetConnection(connection);
      this.database = db;
      if (null != this.groupByTable) {
         this.groupByTable.setConnection(connection);
      }

      if (null != this.resultsTable) {
         this.resultsTable.setConnection(connection);
      }

   }

   /**
    * Rebuilds the combo with "All collections" first, then each listed collection except
    * system.profile. A failed listing is swallowed, which leaves only "All collections". Example:
    * defaultIndex 0 selects "All collections" and 2 selects the second listed collection.
    */
   private void loadCollections(int defaultIndex) {
      if (null != this.state.getTargetConnection()) {
         SwtUtils.runInDisplayAsync(() -> {
            if (!SwtUtils.isDisposed(this.collectionCombo)) {
               this.collectionCombo.setItems(new String[]{"All collections"});

               try {
                  List names = this.state.getTargetConnection().listCollections(this.database, true);
                  if (CollectionUtils.isNotEmpty(names)) {
                     Iterator iterator = names.iterator();

                     while(iterator.hasNext()) {
                        Object name = iterator.next();
                        String s = (String)name;
                        // the profiler's own collection is not offered for filtering
                        if (!"system.profile".equals(s)) {
                           this.collectionNames.add(s);
                           this.collectionCombo.add(s);
                        }
                     }
                  }
               } catch (Exception ignored) {
               }

               this.collectionCombo.select(defaultIndex);
            }
         });
      }

   }

   /**
    * Syncs the target and database from the selector first. Then it reads the profiling state in
    * the background and applies it on the display thread: banner, toggle, and either the group-by
    * query or empty panes. recordStatus decides whether the fetched code goes to
    * ProfilerQueries.recordStatus.
    */
   public void refreshStatus(boolean recordStatus) {
      if (!SwtUtils.isDisposed(this.serverSelector) && null != this.serverSelector.getConnection() && null != this.serverSelector.getDatabase()) {
         this.updateConnection(this.serverSelector.getConnection(), this.serverSelector.getDatabase());
      }

      // Sharded clusters get the unsupported banner with the controls disabled, and no status read
      // happens.
      if (this.state.getTargetConnection().isSharded()) {
         this.showResults();
         this.showUnsupportedMessage(ProfilerMessages.SHARDED_NOT_SUPPORTED);
      } else {
         CompletableFuture<StatusResult> future = CompletableFuture.supplyAsync(() -> this.fetchProfilingStatus());
         future.thenAccept((fm) -> {
            SwtUtils.runInDisplay(() -> {
               // The tab closed while the status was read, so there is nothing to show; only the
               // controls are re-enabled.
               if (SwtUtils.isDisposed(this.resultsComposite)) {
                  this.setControlsEnabled(true);
                  return;
               }

               this.profilingStatus = fm.stateCode;
               this.profilingInfo = fm.task;
               this.showResults();
               if (fm.hasError()) {
                  Throwable e = fm.getError();
                  ProfilerMessages key = null;
                  if (e instanceof ProfilerException) {
                     key = ((ProfilerException)e).getMessageKey();
                  }

                  // UNABLE_TO_GET_PROFILING_STATUS and NO_PERMISSION clear the tables and show a
                  // banner but still reach the query decision below. UNSUPPORTED disables the
                  // selector and returns, so no query runs and no status is recorded.
                  if (key == ProfilerMessages.UNABLE_TO_GET_PROFILING_STATUS) {
                     this.resetResults();
                     this.updateInfoMessage();
                  } else if (key == ProfilerMessages.UNSUPPORTED) {
                     this.showUnsupportedMessage(ProfilerMessages.UNSUPPORTED);
                     this.serverSelector.setEnabled(false);
                     return;
                  }

                  if (key == ProfilerMessages.NO_PERMISSION) {
                     // The stored status and info are overridden so that updateInfoMessage and
                     // updateToggle take their no-permission paths.
                     this.profilingStatus = ProfilerState.NO_PERMISSION;
                     this.profilingInfo = null;
                     this.resetResults();
                     this.updateInfoMessage();
                  }
               }

               // Tests the fetched code, not profilingStatus as possibly overridden above. Only
               // full-access and read-only codes run the group-by query; anything else clears the
               // detail panes through updateResults(null).
               if (!ProfilerState.isFullAccess(fm.stateCode) && !ProfilerState.isReadOnly(fm.stateCode)) {
                  this.updateResults(null);
               } else {
                  this.runGroupByQuery();
               }

               if (recordStatus) {
                  ProfilerQueries.recordStatus(fm.stateCode);
               }

               this.refreshLayout();
            });
         }).exceptionally((e) -> {
            SwtUtils.runInDisplay(() -> {
               MessageDialogs.showThrowableDialog(this.getShell(), "Error", e);
            });
            return null;
         });
      }

   }

   /**
    * Makes two reads against the target connection and database: the permission/state code, then
    * the profiling settings. An exception from either is logged and returned inside the result
    * rather than thrown.
    */
   private StatusResult fetchProfilingStatus() {
      try {
         byte stateCode = this.profilerService.getStatus(this.state.getTargetConnection(), this.database);
         ProfilingInfo task = this.profilerService.getInfo(this.state.getTargetConnection(), this.database);
         return new StatusResult(stateCode, task);
      } catch (Exception e) {
         Logger.error(e);
         return new StatusResult(e);
      }
   }

   /**
    * Picks the banner by the first matching case, in this order: partial permission, read-only
    * with profiler on, read-only with profiler off, no permission, profiler on with no grouped
    * rows, then any other known settings. visible only controls the banner's toolbar. The banner
    * shows whenever a message was built and hides otherwise, for example when no info was read and
    * no permission case applies.
    */
   final void updateInfoMessage() {
      StyledString message = null;
      boolean visible = false;
      if (ProfilerState.isPartialPermission(this.profilingStatus)) {
         // Partial permission locks the controls here, as no permission does below; lockControls
         // leaves the group-by refresh usable.
         this.lockControls();
         message = ProfilerMessages.PERMISSION_TO_CONFIGURE_AND_NO_PERMISSION_TO_VIEW.getStyledFullMessage();
         visible = true;
         this.infoBanner.setAppearance(MessageSeverity.WARNING);
      } else if (ProfilerState.isReadOnly(this.profilingStatus) && null != this.profilingInfo && this.profilingInfo.isEnabled()) {
         message = ProfilerMessages.NO_PERMISSION_TO_TURN_OFF.getStyledFullMessage();
         visible = true;
         this.infoBanner.setAppearance(MessageSeverity.WARNING);
      } else if (ProfilerState.isReadOnly(this.profilingStatus) && null != this.profilingInfo && !this.profilingInfo.isEnabled()) {
         message = ProfilerMessages.NO_PERMISSION_TO_TURN_ON.getStyledFullMessage();
         visible = true;
         this.infoBanner.setAppearance(MessageSeverity.WARNING);
      } else if (ProfilerState.isNoPermission(this.profilingStatus)) {
         message = ProfilerMessages.NO_PERMISSION.getStyledFullMessage();
         visible = true;
         this.infoBanner.setAppearance(MessageSeverity.WARNING);
         this.lockControls();
      } else if (null != this.profilingInfo && this.profilingInfo.isEnabled() && !this.groupByTable.hasGroupedData()) {
         // Empty-result case: the short text, formatted with the duration description, is followed
         // by the full text, with the summary highlighted. The toolbar stays hidden, and if the
         // duration combo is gone no message is built and the banner hides.
         if (!SwtUtils.isDisposed(this.durationCombo)) {
            String durationString = DurationFilters.getDurationFilter(this.durationCombo.getText()).getMessage();
            ProfilerMessages key = ProfilerMessages.ON_READ_AND_WRITE_NO_SLOW_QUERY_MATCHING_WITH_TIMEFRAME;
            String summary = String.format(key.getShortMessage(), durationString);
            message = new StyledString();
            message.append(summary).append(" ");
            message.append(key.getMessage());
            StyledStrings.apply(message, ProfilerQueries.getHighlight(summary));
         }

         this.infoBanner.setAppearance(MessageSeverity.INFO);
      } else if (null != this.profilingInfo) {
         // Fallback for any other state with known settings: the service describes them, shown as
         // a warning.
         message = this.profilerService.describe(this.profilingInfo);
         visible = true;
         this.infoBanner.setAppearance(MessageSeverity.WARNING);
      }

      if (null != message) {
         this.infoBanner.setToolbarVisible(visible);
         this.infoBanner.setMessage(message);
         this.infoBanner.show();
      } else {
         this.infoBanner.hide();
      }

      this.resultsComposite.layout(true, true);
   }

   /**
    * Disables the options and both tables' navigation, then re-enables only the group-by refresh
    * so the user can check again.
    */
   private void lockControls() {
      this.setControlsEnabled(false);
      if (null != this.groupByTable) {
         this.groupByTable.enableRefresh();
      }

   }

   /**
    * Shows an error-styled banner with the toolbar hidden and disables the controls and the
    * profiler toggle. Telemetry records the unsupported server even when the key has no styled
    * message.
    */
   private void showUnsupportedMessage(ProfilerMessages key) {
      Telemetry.INSTANCE.logQueryProfilerUnsupportedServer();
      StyledString styledMessage = key.getStyledFullMessage();
      this.infoBanner.setAppearance(MessageSeverity.ERROR);
      this.setControlsEnabled(false);
      this.profilerToggle.setEnabled(false);
      if (null != styledMessage) {
         this.infoBanner.setToolbarVisible(false);
         this.infoBanner.setMessage(styledMessage);
         this.infoBanner.show();
      }

      this.resultsComposite.layout(true, true);
   }

   /**
    * The checked state follows whether profiling is enabled, and is unchecked when no info was
    * read. Full and partial permission enable the toggle; read-only and no permission disable it.
    * Any other code leaves the enabled state unchanged, which after resetResults means disabled.
    */
   final void updateToggle() {
      if (null != this.profilingInfo) {
         this.profilerToggle.setChecked(this.profilingInfo.isEnabled());
      } else {
         this.profilerToggle.setChecked(false);
      }

      if (ProfilerState.isFullAccess(this.profilingStatus)) {
         this.profilerToggle.setEnabled(true);
      } else if (ProfilerState.isPartialPermission(this.profilingStatus)) {
         this.profilerToggle.setEnabled(true);
      } else if (ProfilerState.isReadOnly(this.profilingStatus)) {
         this.profilerToggle.setEnabled(false);
      } else if (ProfilerState.isNoPermission(this.profilingStatus)) {
         this.profilerToggle.setEnabled(false);
      }

      this.profilerToggle.redraw();
   }

   /**
    * A null row puts both detail panes behind placeholders and resets the results table. A row
    * shows the panes and runs the results query for it. The banner and toggle are refreshed either
    * way.
    */
   final void updateResults(DocumentField rowData) {
      if (null == rowData) {
         this.resultsToggle.accept(false);
         this.explainToggle.accept(false);
      } else {
         this.resultsToggle.accept(true);
         this.explainToggle.accept(true);
      }

      this.updateInfoMessage();
      this.updateToggle();
      this.runResultsQuery(rowData);
   }

   /**
    * After the grouping, duration or collection changed: the queries of the group selected before no
    * longer apply, so the results and detail panes are cleared (the group-by table is read again by
    * refreshStatus).
    */
   final void reloadResults() {
      this.updateResults(null);
   }

   /**
    * If the full profile entry for the row cannot be found, the query-code pane keeps what it
    * showed before; the explain pane is updated regardless.
    */
   public void selectDocument(DocumentField rowData) {
      if (null == rowData) {
         this.showProfileDetails((ProfileEntry)null);
      } else {
         ProfileEntry data = ProfilerQueries.findProfileEntry(this.state.getTargetConnection(), this.database, rowData);
         if (null != data) {
            this.showProfileDetails(data);
         }
      }

      this.showExplainPlan(rowData);
   }

   /**
    * Builds a pipeline on the database's system.profile: collection and duration filters first,
    * then grouping stages by hash or by exact query, adapted by getStages to the target's client.
    * The group-by table is cleared and loads its first page from offset 0. On failure it shows a
    * dialog if the shell is alive and re-enables the controls.
    */
   public void runGroupByQuery() {
      try {
         List<Document> pipeline = new ArrayList<>();
         // buildGroupByFilters also stores the duration stage that runResultsQuery reuses, so a
         // group-by run must come before results are requested for a row.
         pipeline.addAll(this.buildGroupByFilters());
         pipeline.addAll(ProfilerQueries.getStages(this.state.getTargetConnection().getClient(), this.groupByQueryHash ? ProfilerQueries.groupByHashStages() : ProfilerQueries.groupByExactStages()));
         this.groupByQuery = AggregationCursor.create(this.database, "system.profile", pipeline, AggregationOptions.builder().build());
         if (CollectionUtils.isNotEmpty(pipeline)) {
            Logger.debug("Group by table query : [" + StringUtils.join(pipeline.stream().map((document) -> {
               return document.toJson();
            }).toList(), ",") + "]");
         }

         this.groupByTable.clearResult();
         this.groupByTable.setConnector(this.groupByQuery);
         this.groupByTable.runQuery(this.groupByTable.getPageSize(), 0);
      } catch (Exception e) {
         Logger.error("Query profiler failed to retrieve documents : ", new Object[]{e});
         if (!SwtUtils.isDisposed(this.getShell())) {
            MessageDialogs.showErrorMessage(this.getShell(), "Retrieve Documents", "Couldn't retrieve documents" + e.getMessage());
         }

         this.setControlsEnabled(true);
      }

   }

   /**
    * Builds the per-group query on system.profile: a namespace filter from the row's ns, the
    * duration stage, stages matching the group by shape or exact query, then a stage excluding the
    * profiler's own queries. It loads a page of 1000 from offset 0. A null row or missing target
    * resets the results table instead.
    */
   private void runResultsQuery(DocumentField rowData) {
      if (!AppRuntime.promptForFeature(this.getShell(), Feature.QUERY_PROFILER)) {
         return;
      }
      if (null != this.state.getTargetConnection() && null != rowData) {
         String ns = (String)rowData.getChild("ns").getValue();
         List<Document> pipeline = new ArrayList<>();
         Document nsClause = ProfilerQueries.namespaceFilter(ns);
         // The namespace filter is left out when ProfilerQueries gives none for this ns.
         if (null != nsClause) {
            pipeline.add(nsClause);
         }

         if (null != this.durationFilter) {
            pipeline.add(this.durationFilter);
         } else {
            pipeline.add(ProfilerQueries.durationFilterOf(this.durationCombo.getText()));
         }

         if (this.groupByQueryHash) {
            pipeline.addAll(ProfilerQueries.getQueryShapeStages(this.state.getTargetConnection().getClient(), rowData));
         } else {
            List queryStages = ProfilerQueries.getQueryStages(this.state.getTargetConnection().getClient(), rowData);
            // If no exact-query stages can be built for the row, nothing runs and the results
            // table keeps its previous contents.
            if (null == queryStages) {
               return;
            }

            pipeline.addAll(queryStages);
         }

         pipeline.add(ProfilerQueries.excludeSelfQueries());
         AggregationCursor connector = AggregationCursor.create(this.database, "system.profile", pipeline, AggregationOptions.builder().build());
         if (CollectionUtils.isNotEmpty(pipeline)) {
            Logger.debug("Results table query : [" + StringUtils.join(pipeline.stream().map((document) -> {
               return document.toJson();
            }).toList(), ",") + "]");
         }

         this.resultsTable.setConnector(connector);
         this.resultsTable.runQuery(1000, 0);
      } else {
         this.resultsTable.resetAndRefresh();
      }

   }

   /**
    * selectDocument also calls this with null when no row is selected.
    */
   private void showProfileDetails(ProfileEntry profile) {
      if (!SwtUtils.isDisposed(this.profileDetails)) {
         this.profileDetails.setProfileEntry(profile);
         this.profileDetails.updateView();
         this.profileDetails.updateSummary();
         this.profileDetails.layout(true, true);
      }
   }

   /**
    * Three outcomes. No row gives an empty plan with a warning. A row with truthy execStats gives
    * the plan built from its execution document, plus a message with its ts time. Any other row
    * gives a plan flagged unavailableQueryPlan with a warning. Nothing happens without a target
    * connection.
    */
   private void showExplainPlan(DocumentField rowData) {
      if (!SwtUtils.isDisposed(this.explainPlan) && null != this.state.getTargetConnection()) {
         if (null == rowData) {
            this.explainPlan.setPlan(ExplainPlan.of(new Document(), this.state.getTargetConnection().getServerVersion()));
            this.explainPlan.setMessage("No data available to show the explain plan.", MessageSeverity.WARNING.getBackgroundColor());
            this.explainPlan.refreshView();
         } else if (null != rowData.getChild("execStats") && rowData.getChild("execStats").isTruthy()) {
            ExplainPlan plan = ExplainPlan.of(ProfilerQueries.getExecutionDoc(this.database, rowData), this.state.getTargetConnection().getServerVersion());
            this.explainPlan.setPlan(plan);
            String s = DateFormats.DATE_TIME.format(rowData.getChild("ts").getValue());
            this.explainPlan.setMessage("Query plan and execution statistics when the query ran at " + s, MessageSeverity.INFO.getBackgroundColor());
         } else {
            ExplainPlan plan = ExplainPlan.of((new Document()).append("unavailableQueryPlan", true), this.state.getTargetConnection().getServerVersion());
            this.explainPlan.setPlan(plan);
            this.explainPlan.setMessage("The query plan is not available for this query.", MessageSeverity.WARNING.getBackgroundColor());
         }

      }
   }

   /**
    * Clears both tables and shows the results area, which rebuilds the columns. The toggle is
    * disabled first, so updateToggle re-enables it only for full or partial permission.
    */
   private void resetResults() {
      this.groupByTable.resetAndRefresh();
      this.resultsTable.resetAndRefresh();
      this.showResults();
      this.profilerToggle.setEnabled(false);
      this.updateToggle();
   }

   /**
    * Each widget is checked for disposal because async callbacks can reach this after the tab is
    * gone. Enabling restores each table's navigation state rather than switching every control on;
    * disabling switches them all off.
    */
   final void setControlsEnabled(boolean value) {
      if (!SwtUtils.isDisposed(this.exactQueryButton)) {
         this.exactQueryButton.setEnabled(value);
      }

      if (!SwtUtils.isDisposed(this.queryShapeButton)) {
         this.queryShapeButton.setEnabled(value);
      }

      if (!SwtUtils.isDisposed(this.collectionCombo)) {
         this.collectionCombo.setEnabled(value);
      }

      if (!SwtUtils.isDisposed(this.durationCombo)) {
         this.durationCombo.setEnabled(value);
      }

      if (null != this.groupByTable && value) {
         this.groupByTable.updateNavState();
      } else if (null != this.groupByTable) {
         this.groupByTable.disableControls();
      }

      if (null != this.resultsTable && value) {
         this.resultsTable.updateNavState();
      } else if (null != this.resultsTable) {
         this.resultsTable.disableControls();
      }

   }

   /**
    * Stops the spinner and raises the results area. refreshTables rebuilds both tables' columns,
    * so any rows shown are discarded.
    */
   private void showResults() {
      this.spinner.stop();
      this.stackLayout.topControl = this.resultsComposite;
      this.contentComposite.layout();
      this.refreshTables();
   }

   private void showLoading() {
      this.spinner.start();
      this.stackLayout.topControl = this.loadingComposite;
      this.contentComposite.layout();
   }

   /**
    * The collection name is the selected combo item, or an empty string when nothing is selected,
    * and ProfilerQueries decides whether that yields a filter. Each stage is added only when it is
    * non-null.
    */
   private List buildGroupByFilters() {
      List pipeline = new ArrayList();
      String collectionName = "";
      if (!SwtUtils.isDisposed(this.collectionCombo) && this.collectionCombo.getSelectionIndex() >= 0) {
         collectionName = this.collectionCombo.getItem(this.collectionCombo.getSelectionIndex());
      }

      Document collectionFilter = ProfilerQueries.collectionFilter(this.collectionNames, this.database, collectionName);
      if (null != collectionFilter) {
         pipeline.add(collectionFilter);
      }

      // Kept in the field for runResultsQuery as well as added here.
      this.durationFilter = ProfilerQueries.durationFilterOf(this.durationCombo.getText());
      if (null != this.durationFilter) {
         pipeline.add(this.durationFilter);
      }

      return pipeline;
   }

   /**
    * Only propagates to ancestors; the tab's own data is reloaded through refreshStatus.
    */
   private void refresh() {
      this.refreshAncestors();
   }

   /**
    * Nothing in this tab depends on schema scans.
    */
   @Override
   public void schemaScanDone(DocumentField node, boolean success) {
   }

   /**
    * When refresh is allowed, after the default ancestor refresh the app window's tree selects the
    * node for this connection's id and database; a null connection passes a null id.
    */
   @Override
   public void refreshAncestors() {
      if (this.canRefresh()) {
         ParentRefreshable.super.refreshAncestors();
         NodeSelector.selectChildNode(AppWindow.getInstance(), null == this.getConnection() ? null : this.getConnection().getId(), this.database);
      }
   }

   @Override
   public String getDatabaseName() {
      return this.database;
   }

   /**
    * Reports the profiled connection, not the target one, and null while a restored tab waits for
    * its connection.
    */
   @Override
   public Connection getConnection() {
      return this.state == null ? null : this.state.getProfiledConnection();
   }

   /**
    * Until the connection is back, returns the state the tab was restored from, so nothing saved
    * is lost. Otherwise it writes the connection details, database, grouping mode, the duration
    * and collection combos' selection indexes, and the selector's state, under the keys the
    * restoring constructor reads.
    */
   @Override
   public TabDescriptorBase getSavedState() {
      if (this.state == null) {
         return this.restoredState;
      }
      TabState tabState = new TabState();
      this.saveState(tabState);
      tabState.put("database", this.database);
      tabState.put("isGroupByQueryHash", this.groupByQueryHash);
      tabState.put("resultsForCombo", this.durationCombo.getSelectionIndex());
      tabState.put("collectionCombo", this.collectionCombo.getSelectionIndex());
      this.saveSelector(tabState);
      return tabState;
   }

   /**
    * Stores the profiled connection's id and full server version string; it needs state to be set,
    * which getSavedState checks before calling it.
    */
   @Override
   protected void saveState(TabDescriptorBase descriptor) {
      Connection connection = this.state.getProfiledConnection();
      descriptor.put("connectionId", connection.getId().toString());
      descriptor.put("serverVersion", connection.getServerVersion().toFullString());
   }

   private void saveSelector(TabState tabState) {
      tabState.putSelector(this.serverSelector);
   }
}
