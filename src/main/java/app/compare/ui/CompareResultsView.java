/*
 * Shows and reruns the comparison of one source/target collection pair. Both constructors build
 * the widgets and call initialize; the restoring one first opens the connections on a background
 * thread. startComparison runs TreeSectionBuilder.compare on its own thread against a fresh
 * DiffResult and reports to an Operation. It then hands the result back to the UI thread, where
 * showResult refreshes the overview table and rebuilds the four state tabs. The sync buttons on
 * those tabs write to MongoDB on another thread and then call startComparison again. The shared
 * cancelled flag and the identity of result keep one run apart from the next.
 */
package app.compare.ui;

import java.time.Duration;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bson.Document;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.ReplaceOptions;

import app.diff.row.DiffRow;
import app.diff.row.KeyValueRow;
import app.eldanex.gui.AppWindow;
import app.evnorio.DiffRecord;
import app.evnorio.DiffResult;
import app.evnorio.DiffRowBase;
import app.evnorio.DocPairRetriever;
import app.utils.NamedThread;
import app.utils.connman.Connection;
import app.utils.docsview.DocsViewModel;
import app.utils.document.FieldNode;
import app.utils.document.SyncState;
import app.utils.gui.ActiveArea;
import org.apache.commons.math3.util.Pair;
import t3.compare.ui.ComparisonDefinition;
import t3.compare.ui.TreeSectionBuilder;
import t3.compare.ui.panels.ComparisonPanelBase;
import t3.utils.operations.Operation;
import t3.utils.swt.StyledMessageText;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.DocumentTab;
import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;

/**
 * The results tab of one compared collection pair: where the two sides are, how documents were matched, the run's
 * progress and counts, and tabs with the documents that differ, exist on one side only or are identical, shown side
 * by side. Differences can be synced either way (the selected pairs, or all pairs of a tab); the pair is then
 * compared again.
 */
public class CompareResultsView extends DocumentTab implements Persistable {

    /**
     * Rows per page given to each results tab's DocsViewModel.
     */
    private static final int PAGE_SIZE = 50;
    /**
     * The zone is set so that start and completion times without a zone of their own are printed
     * in local time.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    /**
     * The only pair this tab compares; it is also all that saveState stores.
     */
    final DiffRowBase pair;
    /**
     * Null until the restoring constructor's background connect has finished, or when it failed;
     * startComparison does nothing while either side is null.
     */
    Connection sourceConnection;
    Connection targetConnection;
    private final TreeSectionBuilder runner;
    /**
     * The job the current run reports to; it is reused while unfinished and replaced by a new
     * child job once finished.
     */
    Operation comparisonTask;
    /**
     * The result of the latest run started; showResult ignores any finished result that is not
     * this same object, so an older run ending late cannot overwrite a newer one.
     */
    DiffResult result;
    /**
     * Reset to OVERVIEW whenever a tab without a results panel is selected.
     */
    ActiveArea activeArea = ActiveArea.OVERVIEW;
    /**
     * Panel of the last selected results tab; cleared when showResult rebuilds the tabs.
     */
    ComparisonPanelBase resultsTab;
    /**
     * Stop condition polled by the comparison thread; set by the job's cancel handler and by
     * cancelComparison, cleared at each start.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();

    Label statusLabel;
    ProgressBar progressBar;
    Button compareButton;
    Button cancelButton;
    Label sourceLocationLabel;
    StyledMessageText sourcePathLabel;
    Label sourceContentLabel;
    Label sourceCountLabel;
    Label targetLocationLabel;
    StyledMessageText targetPathLabel;
    Label targetContentLabel;
    Label targetCountLabel;
    Label summaryLabel;
    Label statisticsLabel;
    private CTabFolder tabs;
    private TableViewer overview;

    /**
     * A results tab for a pair run by the runner; operation is the job listed for the run.
     */
    public CompareResultsView(Composite parent, ClosableTab tab, DiffRowBase pair, Connection source, Connection target,
            TreeSectionBuilder runner, Operation operation) {
        super(parent, SWT.NONE, source);
        this.pair = pair;
        this.sourceConnection = source;
        this.targetConnection = target;
        this.runner = runner;
        this.comparisonTask = operation;
        // An empty result so the header and summary can be shown before any run.
        this.result = new DiffResult(pair);
        build();
        initialize();
    }

    /**
     * Restores a results tab from its saved state: the pair and its connections, which are opened again; the pair
     * is compared again with the Compare button.
     */
    CompareResultsView(CompareResultsTabDescriptor desc, ComponentParams params) {
        // No connection goes to the superclass here; setConnection supplies the source once it is
        // open.
        super((Composite) params.get("parent"), SWT.NONE);
        ComparisonDefinition saved = ComparisonDefinition.fromMap((Map) desc.get("comparisonSet"));
        // Only the first pair is read; saveState stores exactly one.
        this.pair = (DiffRowBase) saved.getPairs().get(0);
        this.runner = AppWindow.getInstance().getDataEvents();
        this.result = new DiffResult(pair);
        build();
        initialize();
        // Compare stays disabled until both connections are known, since startComparison needs
        // them.
        compareButton.setEnabled(false);
        statusLabel.setText("Connecting...");
        // Opening connections can block, so it runs off the UI thread, and widgets are touched
        // only inside runAsync.
        new NamedThread(() -> {
            Connection source = connect(pair.getSourceRecord().getConnectionId());
            Connection target = connect(pair.getTargetRecord().getConnectionId());
            runAsync(() -> {
                sourceConnection = source;
                targetConnection = target;
                setConnection(source);
                // If either side failed, the header is still shown but Compare stays disabled.
                boolean ready = source != null && target != null;
                statusLabel.setText(ready ? "Press Compare to compare the collections again" : "The connections of this comparison could not be opened");
                compareButton.setEnabled(ready);
                // Called again so the server labels switch from the record text to the connection
                // locations.
                showHeader();
            });
        }, "CompareResultsView::connect").start();
    }

    /**
     * Yields null for a missing id or when opening throws a RuntimeException, which is logged;
     * callers treat null as not connected.
     */
    private static Connection connect(UUID id) {
        try {
            return id == null ? null : AppWindow.getInstance().getMongoApp().connect(id, false);
        } catch (RuntimeException e) {
            Logger.warn(e, "Could not open connection {} for a compare results tab", id);
            return null;
        }
    }

    private void build() {
        setLayout(new GridLayout(1, false));

        Composite header = new Composite(this, SWT.NONE);
        // Three columns: row captions, then the source value, then the target value.
        header.setLayout(new GridLayout(3, false));
        header.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        // Empty top-left cell keeps the Source and Target headings above their columns.
        new Label(header, SWT.NONE);
        bold(new Label(header, SWT.NONE), "Source");
        bold(new Label(header, SWT.NONE), "Target");
        new Label(header, SWT.NONE).setText("Server:");
        sourceLocationLabel = fill(new Label(header, SWT.NONE));
        targetLocationLabel = fill(new Label(header, SWT.NONE));
        new Label(header, SWT.NONE).setText("Collection:");
        sourcePathLabel = fill(new StyledMessageText(header, SWT.SINGLE));
        targetPathLabel = fill(new StyledMessageText(header, SWT.SINGLE));
        new Label(header, SWT.NONE).setText("Query:");
        sourceContentLabel = fill(new Label(header, SWT.NONE));
        targetContentLabel = fill(new Label(header, SWT.NONE));
        new Label(header, SWT.NONE).setText("Documents:");
        sourceCountLabel = fill(new Label(header, SWT.NONE));
        targetCountLabel = fill(new Label(header, SWT.NONE));

        summaryLabel = fill(new Label(this, SWT.WRAP));
        statisticsLabel = fill(new Label(this, SWT.WRAP));

        Composite status = new Composite(this, SWT.NONE);
        // Four columns: status text, progress bar, Compare, Cancel.
        status.setLayout(new GridLayout(4, false));
        status.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        statusLabel = fill(new Label(status, SWT.NONE));
        progressBar = new ProgressBar(status, SWT.HORIZONTAL | SWT.SMOOTH);
        progressBar.setMaximum(5120);
        GridData barData = new GridData(SWT.END, SWT.CENTER, false, false);
        barData.widthHint = 200;
        progressBar.setLayoutData(barData);
        compareButton = new Button(status, SWT.PUSH);
        compareButton.setText("Compare");
        compareButton.setToolTipText("Compare the two collections again");
        compareButton.addSelectionListener(new RunSelectionListener(this));
        cancelButton = new Button(status, SWT.PUSH);
        cancelButton.setText("Cancel");
        cancelButton.setEnabled(false);
        cancelButton.addSelectionListener(new CancelSelectionListener(this));

        tabs = new CTabFolder(this, SWT.BORDER | SWT.FLAT);
        tabs.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        CTabItem overviewItem = new CTabItem(tabs, SWT.NONE);
        overviewItem.setText("Overview");
        overview = new TableViewer(tabs, SWT.BORDER | SWT.FULL_SELECTION);
        overview.getTable().setHeaderVisible(true);
        // Both headers are blank because the overview holds key/value rows.
        TableViewerColumn key = new TableViewerColumn(overview, SWT.NONE);
        key.getColumn().setText("");
        key.getColumn().setWidth(220);
        key.setLabelProvider(new KeyLabelProvider(this));
        TableViewerColumn value = new TableViewerColumn(overview, SWT.NONE);
        value.getColumn().setText("");
        value.getColumn().setWidth(600);
        value.setLabelProvider(new DelegatingStyledCellLabelProvider(new DisplayLabelProvider(this)));
        // The input is a plain list of KeyValueRow, set in showResult.
        overview.setContentProvider(ArrayContentProvider.getInstance());
        overviewItem.setControl(overview.getTable());
        tabs.setSelection(overviewItem);
        // Only tabs whose data is a ComparisonPanelBase are results tabs; addResultsTab stores the
        // panel there, while the Overview tab has no data.
        tabs.addListener(SWT.Selection, e -> {
            CTabItem item = tabs.getSelection();
            if (item != null && item.getData() instanceof ComparisonPanelBase panel) {
                resultsTab = panel;
            } else {
                activeArea = ActiveArea.OVERVIEW;
            }
        });
        // The shared listener is called only for results tabs, so selecting Overview never reaches
        // it.
        tabs.addSelectionListener(new ResultsTabSelectionListener(this) {
            @Override
            public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
                if (tabs.getSelection() != null && tabs.getSelection().getData() instanceof ComparisonPanelBase) {
                    super.widgetSelected(e);
                }
            }
        });
        // Disposing the tab stops a running comparison and takes the view off the runner.
        addDisposeListener(e -> {
            cancelComparison();
            runner.unregister(this);
        });
        // On this first call the connections may still be null, so the record texts are shown.
        showHeader();
    }

    private static void bold(Label label, String text) {
        label.setText(text);
        label.setFont(org.eclipse.jface.resource.JFaceResources.getFontRegistry().getBold(org.eclipse.jface.resource.JFaceResources.DEFAULT_FONT));
    }

    /**
     * Returns its argument so a control can be created, laid out and assigned in one line.
     */
    private static <T extends org.eclipse.swt.widgets.Control> T fill(T control) {
        control.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return control;
    }

    /**
     * Each server label shows the connection location once that side is open, otherwise the
     * record's display text; the summary comes from the current result.
     */
    private void showHeader() {
        DiffRecord source = pair.getSourceRecord();
        DiffRecord target = pair.getTargetRecord();
        sourceLocationLabel.setText(sourceConnection == null ? source.getDisplayText() : sourceConnection.getLocation());
        targetLocationLabel.setText(targetConnection == null ? target.getDisplayText() : targetConnection.getLocation());
        sourcePathLabel.setText(source.toString());
        targetPathLabel.setText(target.toString());
        sourceContentLabel.setText(source.getFilterQuery());
        targetContentLabel.setText(target.getFilterQuery());
        summaryLabel.setText(result.getSummary());
        layout(true, true);
    }

    /** Compares the pair (again) in the background; the results tabs are rebuilt when it ends. */
    public void startComparison() {
        // Also guards the call at the end of sync, which can arrive after the tab has been closed.
        if (sourceConnection == null || targetConnection == null || isDisposed()) {
            return;
        }
        // A finished job is not restarted: a new child of a "Data Compare & Sync" job is made,
        // titled "source → target".
        if (comparisonTask == null || comparisonTask.isFinished()) {
            comparisonTask = AppWindow.getInstance().getJobRunner().builder()
                    .title("Data Compare & Sync").build().newChild(pair.getSourceRecord() + " \u2192 " + pair.getTargetRecord());
        }
        Operation operation = comparisonTask;
        // Reset before the start so a cancel from the previous run does not stop this one; the
        // handler lets the job's own Cancel reach the thread.
        cancelled.set(false);
        operation.setCancelHandler(() -> cancelled.set(true));
        operation.start();
        compareButton.setEnabled(false);
        cancelButton.setEnabled(true);
        progressBar.setSelection(0);
        // The new object becomes the current result, so showResult drops any earlier run that
        // finishes later.
        result = new DiffResult(pair);
        // Registered only for the run; the thread unregisters at its end, and the dispose listener
        // does too.
        runner.register(this);
        ComparisonProgressListener listener = new ComparisonProgressListener(this);
        // Captured in locals so the thread keeps this start's connections and result even if the
        // fields change meanwhile.
        Connection source = sourceConnection;
        Connection target = targetConnection;
        DiffResult running = result;
        new NamedThread(() -> {
            TreeSectionBuilder.compare(running, source, target, listener, cancelled::get);
            // An error outranks a cancel; only a clean run sets the statistics as the job message
            // and finishes the job.
            if (running.getError() != null) {
                operation.fail(running.getError());
            } else if (cancelled.get()) {
                operation.setStatus(t3.utils.jobs.JobStatus.CANCELLED);
            } else {
                operation.setMessage(running.getStatistics());
                operation.finish();
            }
            runner.unregister(this);
            // Back on the UI thread; showResult ignores this result if a newer run has started.
            runAsync(() -> showResult(running));
        }, "Compare " + pair.getSourceRecord()).start();
    }

    /** Stops the running comparison, if any. */
    public void cancelComparison() {
        // The cancel handler set in startComparison raises the flag as well; setting it directly
        // covers a job that is already finished, or none at all.
        Operation operation = comparisonTask;
        if (operation != null && !operation.isFinished()) {
            operation.cancel();
        }
        cancelled.set(true);
    }

    private void showResult(DiffResult finished) {
        // Stale: a newer comparison has replaced result since this one started.
        if (finished != result) {
            return;
        }
        compareButton.setEnabled(true);
        cancelButton.setEnabled(false);
        // The bar is filled whatever the outcome.
        progressBar.setSelection(progressBar.getMaximum());
        statisticsLabel.setText(finished.getStatistics());
        if (finished.getError() != null) {
            statusLabel.setText("Comparison failed: " + finished.getError());
        } else if (finished.isCancelled()) {
            statusLabel.setText("Comparison cancelled");
        } else {
            statusLabel.setText("Comparison finished");
        }
        overview.setInput(overviewRows(finished));
        // Old results tabs go: their models are cancelled, then the page and the item are
        // disposed; Overview carries no data and stays.
        for (CTabItem item : tabs.getItems()) {
            if (item.getData() instanceof ComparisonPanelBase panel) {
                panel.getModel().cancel();
                item.getControl().dispose();
                item.dispose();
            }
        }
        resultsTab = null;
        // Call order sets tab order: Different, Only in source, Only in target, Identical.
        addResultsTab(finished, SyncState.DIFFERING, "Different", "Documents that exist on both sides with different fields or values");
        addResultsTab(finished, SyncState.SOURCE_ONLY, "Only in source", "Source documents without a matching target document");
        addResultsTab(finished, SyncState.TARGET_ONLY, "Only in target", "Target documents without a matching source document");
        addResultsTab(finished, SyncState.IDENTICAL, "Identical", "Documents that are the same on both sides");
        layout(true, true);
    }

    /**
     * Completed and Error rows appear only when set; for example, a start at 10:00:00 and
     * completion at 10:00:03 give "... (3000 ms)".
     */
    private List<KeyValueRow> overviewRows(DiffResult finished) {
        List<KeyValueRow> rows = new ArrayList<>();
        rows.add(new KeyValueRow("Source", finished.getSource().getDisplayText() + " / " + finished.getSource()));
        rows.add(new KeyValueRow("Target", finished.getTarget().getDisplayText() + " / " + finished.getTarget()));
        rows.add(new KeyValueRow("Matching", finished.getSummary()));
        rows.add(new KeyValueRow("Documents in source", String.valueOf(finished.getSourceCount())));
        rows.add(new KeyValueRow("Documents in target", String.valueOf(finished.getTargetCount())));
        rows.add(new KeyValueRow("Identical", String.valueOf(finished.getIdenticalPairs().size())));
        rows.add(new KeyValueRow("Different", String.valueOf(finished.getDifferingPairs().size())));
        rows.add(new KeyValueRow("Only in source", String.valueOf(finished.getSourceOnlyValues().size())));
        rows.add(new KeyValueRow("Only in target", String.valueOf(finished.getTargetOnlyValues().size())));
        rows.add(new KeyValueRow("Started", TIME.format(finished.getStartedAt())));
        if (finished.getCompletedAt() != null) {
            rows.add(new KeyValueRow("Completed", TIME.format(finished.getCompletedAt()) + " ("
                    + Duration.between(finished.getStartedAt(), finished.getCompletedAt()).toMillis() + " ms)"));
        }
        if (finished.getError() != null) {
            rows.add(new KeyValueRow("Error", finished.getError()));
        }
        return rows;
    }

    private void addResultsTab(DiffResult finished, SyncState state, String title, String description) {
        // The row count goes into the title, for example "Different (12)".
        List rows = finished.getRows(state);
        CTabItem item = new CTabItem(tabs, SWT.NONE);
        item.setText(title + " (" + rows.size() + ")");
        Composite page = new Composite(tabs, SWT.NONE);
        // Three columns so the hint and the two sync buttons share one row below the panel, which
        // spans all three.
        page.setLayout(new GridLayout(3, false));
        // Loads each row's documents from both sides, leaving out the fields the builder excludes
        // for this pair.
        DocPairRetriever retriever = new DocPairRetriever(rows, sourceConnection, targetConnection,
                TreeSectionBuilder.excludedFields(pair), pair);
        ResultsPanelSwitcher panel = new ResultsPanelSwitcher(this, page, new DocsViewModel(retriever, PAGE_SIZE, description),
                true, true);
        panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
        // Identical rows have nothing to sync, and empty tabs get no buttons.
        if (state != SyncState.IDENTICAL && !rows.isEmpty()) {
            Label hint = new Label(page, SWT.NONE);
            hint.setText("Sync the selected pairs, or all pairs of this tab when none is selected:");
            hint.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            Button toTarget = new Button(page, SWT.PUSH);
            // For target-only rows, making the target like the source means deleting; in every
            // other tab it means copying; the source button mirrors this.
            toTarget.setText(state == SyncState.TARGET_ONLY ? "Delete from target" : "Copy to target");
            toTarget.addListener(SWT.Selection, e -> sync(panel, state, true));
            Button toSource = new Button(page, SWT.PUSH);
            toSource.setText(state == SyncState.SOURCE_ONLY ? "Delete from source" : "Copy to source");
            toSource.addListener(SWT.Selection, e -> sync(panel, state, false));
        }
        item.setControl(page);
        // This data is how showResult and the tab listeners recognise a results tab.
        item.setData(panel);
    }

    /**
     * Makes the target (toTarget) or the source like the other side for the chosen pairs: a differing document is
     * replaced by the other side's, a document only on the other side is copied, a document only on this side is
     * deleted. The pair is compared again afterwards.
     */
    private void sync(ComparisonPanelBase panel, SyncState state, boolean toTarget) {
        // Each key is (source _id, target _id); either may be null when that side lacks the
        // document.
        List<Pair> keys = new ArrayList<>();
        List<t3.compare.ui.result.DiffResult> selected = panel.getSelectedPairs();
        // With no selection, every row of this state in the current result is used, with the row
        // values as ids; otherwise the ids are read from the _id field of each selected pair's
        // documents.
        if (selected.isEmpty()) {
            for (Object row : result.getRows(state)) {
                keys.add(new Pair(((DiffRow) row).getSourceValue(), ((DiffRow) row).getTargetValue()));
            }
        } else {
            for (t3.compare.ui.result.DiffResult docs : selected) {
                keys.add(new Pair(id(docs.getSource()), id(docs.getTarget())));
            }
        }
        if (keys.isEmpty()) {
            return;
        }
        String side = toTarget ? "target" : "source";
        // The question names the count and the collection that will be written.
        if (!MessageDialog.openQuestion(getShell(), "Sync documents", "This changes " + keys.size() + " document(s) in the "
                + side + " collection " + (toTarget ? pair.getTargetRecord() : pair.getSourceRecord()) + ". Continue?")) {
            return;
        }
        compareButton.setEnabled(false);
        statusLabel.setText("Syncing " + keys.size() + " document(s) to the " + side + "...");
        // Both collections are resolved on the UI thread: one is read from, the other written to.
        MongoCollection<Document> source = sourceConnection.getDatabase(pair.getSourceRecord().getDatabase())
                .getCollection(pair.getSourceRecord().getCollection());
        MongoCollection<Document> target = targetConnection.getDatabase(pair.getTargetRecord().getDatabase())
                .getCollection(pair.getTargetRecord().getCollection());
        new NamedThread(() -> {
            String error = null;
            int changed = 0;
            try {
                MongoCollection<Document> from = toTarget ? source : target;
                MongoCollection<Document> into = toTarget ? target : source;
                for (Pair key : keys) {
                    Object fromId = toTarget ? key.getFirst() : key.getSecond();
                    Object intoId = toTarget ? key.getSecond() : key.getFirst();
                    // Missing on the side copied from: the document on the written side is
                    // deleted. For example, a source-only key (7, null) synced to the source
                    // deletes _id 7 there.
                    if (fromId == null) {
                        if (intoId != null) {
                            changed += (int) into.deleteOne(new Document("_id", intoId)).getDeletedCount();
                        }
                        continue;
                    }
                    // Fetched fresh; a document that vanished since the comparison is skipped.
                    Document document = from.find(new Document("_id", fromId)).first();
                    if (document == null) {
                        continue;
                    }
                    // The written side's id is kept when present, so a differing pair replaces the
                    // existing document. For example, a source-only key (7, null) synced to the
                    // target is upserted there with _id 7.
                    Object id = intoId != null ? intoId : fromId;
                    document.put("_id", id);
                    // Upsert inserts when no document has that id yet.
                    into.replaceOne(new Document("_id", id), document, new ReplaceOptions().upsert(true));
                    changed++;
                }
            } catch (RuntimeException e) {
                Logger.error(e, "Syncing {} failed", pair.getSourceRecord());
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            // Copies fixed for use inside the lambda.
            String failure = error;
            int count = changed;
            runAsync(() -> {
                if (failure != null) {
                    MessageDialog.openError(getShell(), "Sync failed", failure);
                }
                statusLabel.setText(count + " document(s) synced to the " + side + "; comparing again");
                // The pair is compared again even after a failure, so the tabs show the real
                // state.
                startComparison();
            });
        }, "Sync " + pair.getSourceRecord()).start();
    }

    /**
     * The value of the tree's top-level _id field, or null when the tree or that field is missing.
     */
    private static Object id(FieldNode tree) {
        FieldNode id = tree == null ? null : tree.getChild("_id");
        return id == null ? null : id.getValue();
    }

    @Override
    public TabDescriptorBase saveState() {
        // Only the pair is stored, under "comparisonSet", where the restoring constructor reads
        // it; results are not kept, and the inherited saveState also gets the descriptor.
        CompareResultsTabDescriptor descriptor = new CompareResultsTabDescriptor();
        ComparisonDefinition set = new ComparisonDefinition();
        set.getPairs().add(pair);
        descriptor.put("comparisonSet", set.toMap());
        saveState(descriptor);
        return descriptor;
    }
}
