/*
 * Opens one document tab per managed job and keeps a two-way map from job id to the tab's control,
 * so a request for a job that already has a tab brings that tab forward instead of creating a
 * second one. dispatchOpen routes a job by task type to its opener, and some openers first ask
 * AppRuntime.promptForFeature and stop when it returns false. Each opener hands openTab a factory
 * that builds the content; openTab creates the closable tab, attaches it and records it. A dispose
 * listener drops the entry when its control goes away, and refreshTab notifies open tabs that
 * implement RefreshableTab.
 */
package app.eldanex.gui;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import org.eclipse.swt.widgets.Control;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingTab;
import t3.eldanex.gui.fromsql.MigrateFromSqlTab;
import t3.eldanex.gui.reschema.ReschemaTab;
import t3.eldanex.gui.connselect.model.ScriptJob;
import t3.eldanex.gui.connselect.HistoryItem;
import t3.eldanex.gui.tosql.MigrateToSqlTab;
import task.model.BsonArchiveImportJob;
import task.model.BsonFolderImportJob;
import task.model.CollectionImportJob;
import task.model.CsvImportJob;
import task.model.DataCompareTask;
import task.model.DataMaskingJob;
import task.model.ExportJob;
import task.model.IntelliShellScriptJob;
import task.model.JsonImportJob;
import task.model.ManagedJob;
import task.model.MigrateFromSqlJob;
import task.model.MigrateToSqlJob;
import t3.tasks.ReschemaJob;
import task.model.SqlImportJob;
import t3.tasks.ui.RefreshableTab;
import app.utils.AppRuntime;
import app.utils.Feature;
import t3.utils.telemetry.Telemetry;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;
import t3.utils.export.exporter.gui.ExportTab;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.Connection;
import t3.utils.swt.tabs.DocumentTab;
import t3.utils.swt.tabs.TabContainer;

public class DataTabManager {
  /**
   * Created on the first getInstance call and shared after that; getInstance does no locking.
   */
  private static DataTabManager instance;
  /**
   * Read once when the single instance is built; it supplies the fallback tab folder, the shell
   * and the data events.
   */
  private AppWindow appWindow = AppWindow.getInstance();
  /**
   * Job id to tab control. The BiMap lets dispose listeners and registerTab find the id from the
   * control through inverse(), and it refuses to hold one control under two ids.
   */
  private BiMap<UUID, Control> openTabs = HashBiMap.<UUID, Control>create();

  private DataTabManager() {
  }

  public static DataTabManager getInstance() {
    if (instance == null) {
      instance = new DataTabManager();
    }
    return instance;
  }

  public boolean isOpen(ManagedJob job) {
    // Keyed by job.getId(), so two job objects with equal ids count as one open tab.
    return openTabs.containsKey(job.getId());
  }

  private void activateTab(DocumentTab tab) {
    // Only the first connection that contains the tab is shown and focused; if none holds it
    // nothing happens, yet focusExisting still reports true.
    for (Connection conn : (Collection<Connection>) Connection.getAllConnections()) {
      if (conn.findTab(tab) != null) {
        conn.showTab(tab);
        tab.setFocus();
        break;
      }
    }
  }

  private boolean focusExisting(ManagedJob job) {
    if (isOpen(job)) {
      activateTab((DocumentTab) openTabs.get(job.getId()));
      return true;
    }
    return false;
  }

  /**
   * Three cases: a control not yet known is stored and gets its one dispose listener; a control
   * already under this id is left alone; a control under another id is moved to the new id without
   * adding a second listener.
   */
  public void registerTab(DocumentTab control, UUID id) {
    UUID existing = openTabs.inverse().get(control);
    if (existing == null) {
      openTabs.put(id, control);
      unregisterOnDispose(control);
      return;
    }
    if (!existing.equals(id)) {
      // The old key must go first, because Guava's BiMap.put throws IllegalArgumentException when
      // the value is already bound to a different key.
      openTabs.remove(existing);
      openTabs.put(id, control);
    }
  }

  private void unregisterOnDispose(Control control) {
    // Removal goes through the inverse view by control, so it drops whatever id the control holds
    // at dispose time, even after registerTab moved it.
    control.addDisposeListener(e -> openTabs.inverse().remove(control));
  }

  public void dispatchOpen(Connection connection, int index, ManagedJob job) {
    // Task types without a case here open nothing. Public openers pass -1 as the index, while
    // dispatchOpen passes the caller's index through.
    switch (job.getTaskType()) {
      case EXPORT:
        openExportAt(connection, index, (ExportJob) job);
        break;
      case RESCHEMA:
        openReschemaAt(connection, index, (ReschemaJob) job);
        break;
      case MIGRATION_TO_SQL:
        openMigrationToSqlAt(connection, index, (MigrateToSqlJob) job);
        break;
      case MIGRATION_FROM_SQL:
        openMigrationFromSqlAt(connection, index, (MigrateFromSqlJob) job);
        break;
      case DATA_MASKING:
        openDataMaskingAt(connection, index, (DataMaskingJob) job);
        break;
      case DCS:
        openCompareSyncAt(connection, index, (DataCompareTask) job);
        break;
      case JSON_IMPORT:
        openJsonImportAt(connection, index, (JsonImportJob) job);
        break;
      case CSV_IMPORT:
        openCsvImportAt(connection, index, (CsvImportJob) job);
        break;
      case SQL_IMPORT:
        openSqlImportAt(connection, index, (SqlImportJob) job);
        break;
      case COLLECTION_IMPORT:
        openCollectionImportAt(connection, index, (CollectionImportJob) job);
        break;
      case BSON_FOLDER_IMPORT:
        openBsonFolderImportAt(connection, index, (BsonFolderImportJob) job);
        break;
      case BSON_ARCHIVE_IMPORT:
        openBsonArchiveImportAt(connection, index, (BsonArchiveImportJob) job);
        break;
      case INTELLISHELL_SCRIPT:
        openIntelliShellScriptAt(connection, index, (IntelliShellScriptJob) job);
        break;
    }
  }

  /**
   * Order matters: an already open job is only focused; the content is built and set as control
   * before attachTab; the map entry is written last.
   */
  private void openTab(Connection connection, int index, ManagedJob job, Function<CreationContext, DocumentTab> factory) {
    if (focusExisting(job)) {
      return;
    }

    // A null or disposed connection is replaced by the window's tab folder, and the given index is
    // discarded with it by resetting to -1.
    if (connection == null || connection.isDisposed()) {
      connection = appWindow.getTabFolder();
      index = -1;
    }

    TabContainer container = connection.getTabContainer();
    ClosableTab tab = connection.addTab(container, index, false);
    tab.setShowClose(true);

    // The factory receives this manager, the new tab, its container and the job; whatever it
    // returns becomes the tab's control.
    DocumentTab doc = factory.apply(new CreationContext(this, tab, container, job));
    tab.setText(job.getName());
    tab.setControl(doc);
    connection.attachTab(tab);

    WindowHelper.center(appWindow, AppWindow.getShell());
    unregisterOnDispose(doc);
    // focusExisting has already returned for an id that is open, so this put adds a new key.
    openTabs.put(job.getId(), doc);
  }

  public void openExport(ExportJob job) {
    openExportAt(null, -1, job);
  }

  public void openExport(Connection connection, ExportJob job) {
    openExportAt(connection, -1, job);
  }

  private void openExportAt(Connection connection, int index, ExportJob job) {
    openTab(connection, index, job, (CreationContext ctx) -> {
      // The tab is built from job.getSource() cast to ExportJob, and it is that source, not the
      // job passed in, that is set as the tab's job.
      ExportJob exportJob = (ExportJob) job.getSource();
      ExportTab tab = ExportTab.create(ctx.container, ctx.tab, exportJob);
      tab.setJob(exportJob);
      return tab;
    });
  }

  public void openReschema(Connection connection, ReschemaJob job) {
    openReschemaAt(connection, -1, job);
  }

  private void openReschemaAt(Connection connection, int index, ReschemaJob job) {
    // A false prompt result returns before openTab runs, so even a reschema tab that is already
    // open is not focused in that case; the SQL import, migration and data masking openers behave
    // the same.
    if (!AppRuntime.promptForFeature(AppWindow.getShell(), Feature.RESCHEMA)) {
      return;
    }
    openTab(connection, index, job, (CreationContext ctx) -> {
      ReschemaJob source = (ReschemaJob) ctx.job.getSource();
      ReschemaTab tab = ReschemaTab.create(ctx.container, ctx.tab, source);
      tab.setJob(source);
      return tab;
    });
  }

  public void openCsvImport(Connection connection, CsvImportJob job) {
    openCsvImportAt(connection, -1, job);
  }

  private void openCsvImportAt(Connection connection, int index, CsvImportJob job) {
    openTab(connection, index, job, (CreationContext ctx) -> {
      CsvImportJob source = (CsvImportJob) ctx.job.getSource();
      // The connection id comes from the source's import options, not from the connection
      // argument.
      return t3.utils.export.importer.CsvImportTab.create(ctx.container, ctx.tab, source, source.getImportOptions().getConnectionId());
    });
  }

  public void openBsonArchiveImport(Connection connection, BsonArchiveImportJob job) {
    openBsonArchiveImportAt(connection, -1, job);
  }

  private void openBsonArchiveImportAt(Connection connection, int index, BsonArchiveImportJob job) {
    openTab(connection, index, job, (CreationContext ctx) ->
        t3.utils.export.importer.BsonArchiveImportTab.create(ctx.container, ctx.tab, job.getOptions().getConnectionId(), job));
  }

  public void openBsonFolderImport(Connection connection, BsonFolderImportJob job) {
    openBsonFolderImportAt(connection, -1, job);
  }

  private void openBsonFolderImportAt(Connection connection, int index, BsonFolderImportJob job) {
    openTab(connection, index, job, (CreationContext ctx) ->
        t3.utils.export.importer.BsonFolderImportTab.create(ctx.container, ctx.tab, job.getOptions().getConnectionId(), job, job.getFolder()));
  }

  public void openCollectionImport(Connection connection, CollectionImportJob job) {
    openCollectionImportAt(connection, -1, job);
  }

  private void openCollectionImportAt(Connection connection, int index, CollectionImportJob job) {
    openTab(connection, index, job, (CreationContext ctx) ->
        t3.utils.export.importer.CollectionImportTab.create(ctx.container, ctx.tab, job, job.getImportJob()));
  }

  public void openJsonImport(Connection connection, JsonImportJob job) {
    openJsonImportAt(connection, -1, job);
  }

  private void openJsonImportAt(Connection connection, int index, JsonImportJob job) {
    // job.createJob() runs inside the factory, so it is called only when a new tab is really
    // created, not when an open one is focused.
    openTab(connection, index, job, (CreationContext ctx) ->
        t3.utils.export.importer.JsonImportTab2.createWithJob(ctx.container, ctx.tab, job, job.createJob()));
  }

  public void openSqlImport(Connection connection, SqlImportJob job) {
    openSqlImportAt(connection, -1, job);
  }

  private void openSqlImportAt(Connection connection, int index, SqlImportJob job) {
    if (!AppRuntime.promptForFeature(AppWindow.getShell(), Feature.SQL_IMPORT)) {
      return;
    }
    openTab(connection, index, job, (CreationContext ctx) -> {
      // Logged inside the factory, so focusing an existing tab is not counted.
      Telemetry.INSTANCE.logOpenedSqlImportTab();
      return t3.utils.export.sqlimport.SqlImportTab.createForJob(ctx.container, ctx.tab, job.getImportBatch(), job);
    });
  }

  public void openMigrationFromSql(Connection connection, MigrateFromSqlJob job) {
    openMigrationFromSqlAt(connection, -1, job);
  }

  private void openMigrationFromSqlAt(Connection connection, int index, MigrateFromSqlJob job) {
    if (!AppRuntime.promptForFeature(AppWindow.getShell(), Feature.SQL_MIGRATION)) {
      return;
    }
    openTab(connection, index, job, (CreationContext ctx) -> {
      Telemetry.INSTANCE.logOpenedMigrationFromSqlTab();
      return MigrateFromSqlTab.create(ctx.container, ctx.tab, job.getSourceInfo().getConnectionId(), job);
    });
  }

  public void openMigrationToSql(Connection connection, MigrateToSqlJob job) {
    openMigrationToSqlAt(connection, -1, job);
  }

  private void openMigrationToSqlAt(Connection connection, int index, MigrateToSqlJob job) {
    if (!AppRuntime.promptForFeature(AppWindow.getShell(), Feature.SQL_MIGRATION)) {
      return;
    }
    openTab(connection, index, job, (CreationContext ctx) -> {
      Telemetry.INSTANCE.logOpenedMigrationToSqlTab();
      return MigrateToSqlTab.create(ctx.container, ctx.tab, job.getTargetInfo().getConnectionId(), job);
    });
  }

  private void openIntelliShellScriptAt(Connection connection, int index, IntelliShellScriptJob job) {
    openTab(connection, index, job, (CreationContext ctx) -> {
      // The content is built from job.getJob(), which is also set as its job; the wrapper itself
      // only supplies the map key and the tab text.
      IntelliShellScriptJob source = job.getJob();
      HistoryItem script = HistoryItem.create(ctx.container, ctx.tab, source.getConnectionId(), source);
      script.setJob(source);
      return script;
    });
  }

  public void openCompareSync(Connection connection, DataCompareTask job) {
    openCompareSyncAt(connection, -1, job);
  }

  private void openCompareSyncAt(Connection connection, int index, DataCompareTask job) {
    openTab(connection, index, job, (CreationContext ctx) -> {
      t3.compare.ui.ComparisonDefinition comparisonSet = job.getComparisonSet();
      // Source and target ids are resolved through ConnectionManager in the order the comparison
      // set lists them.
      List<ConnectionConfig> sources = new ArrayList<>();
      for (UUID id : comparisonSet.getSourceIds()) {
        sources.add(ConnectionManager.getInstance().getConnection(id));
      }
      List<ConnectionConfig> targets = new ArrayList<>();
      for (UUID id : comparisonSet.getTargetIds()) {
        targets.add(ConnectionManager.getInstance().getConnection(id));
      }
      Telemetry.INSTANCE.logOpenedDataCompareAndSync();
      app.compare.ui.ComparisonTabView view = app.compare.ui.ComparisonTabView.create(ctx.container, ctx.tab, job, appWindow.getDataEvents(), true);
      // reset receives the two resolved lists together with the comparison set itself.
      view.reset(sources, targets, job.getComparisonSet());
      return view;
    });
  }

  public void refreshTab(ManagedJob job) {
    // Does nothing when no tab is registered for the job or its control does not implement
    // RefreshableTab.
    if (isOpen(job)) {
      Control tab = (Control) openTabs.get(job.getId());
      if (tab instanceof RefreshableTab) {
        ((RefreshableTab) tab).onChanged();
      }
    }
  }

  public void openDataMasking(Connection connection, DataMaskingJob job) {
    openDataMaskingAt(connection, -1, job);
  }

  private void openDataMaskingAt(Connection connection, int index, DataMaskingJob job) {
    if (!AppRuntime.promptForFeature(AppWindow.getShell(), Feature.DATA_MASKING)) {
      return;
    }
    openTab(connection, index, job, (CreationContext ctx) -> {
      Telemetry.INSTANCE.logDataMaskingOpened();
      return DataMaskingTab.create(ctx.container, ctx.tab, job.getSettings().getConnectionId(), job);
    });
  }

  /**
   * A separate path from openTab. The connection is used directly with no fallback when it is null
   * or disposed, and the tab is attached to that connection.
   */
  public void openIntelliShellScript(Connection connection, IntelliShellScriptJob job, boolean focus) {
    // Unlike openTab, the connection is used exactly as given, with no index and no fallback to
    // the tab folder.
    if (focusExisting(job)) {
      return;
    }

    // The tab is built from a copy() of the script job together with the wrapper, while setJob
    // later receives job.getJob().
    ScriptJob scriptJob = job.getScriptJob().copy();
    String name = job.getName();
    TabContainer container = connection.getTabContainer();
    ClosableTab tab = connection.addTab(container, false);
    tab.setShowClose(true);
    tab.setText(name);

    HistoryItem script = HistoryItem.create(container, tab, scriptJob, job);
    // Logged only after the early return, so refocusing an open tab is not counted.
    Telemetry.INSTANCE.logIntelliShellScriptTabOpened();
    script.setJob(job.getJob());
    tab.setControl(script);
    connection.attachTab(tab);
    // Page 1 is selected only when the caller passes focus as true.
    if (focus && script != null) {
      script.selectPage(1);
    }
    // Registered as in openTab: dispose listener first, then the map entry under the job id.
    unregisterOnDispose(script);
    openTabs.put(job.getId(), script);
  }
}
