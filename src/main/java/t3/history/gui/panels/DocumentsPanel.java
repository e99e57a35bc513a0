/*
 * Stacks three children, a hint, a progress page and a table beside a JSON view, and switches
 * between them with showPanel. Delete entries are read synchronously on the calling thread; update
 * entries go through restore, which shows progress and calculates in the background, after which
 * the caller passes the result to finishRestore. shownRequest and shownAction record what is on
 * display so reloadView can read it again, and pendingAction lets finishRestore drop results for a
 * selection that has since changed. An empty result always falls back to the hint page.
 */
package t3.history.gui.panels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bson.Document;
import org.bson.json.JsonWriterSettings;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import com.mongodb.client.model.Filters;

import app.restore.conflicts.OperationPanel;
import app.utils.connman.Connection;
import t3.capture.RequestId;
import t3.capture.conversion.converters.StepConverter;
import t3.history.conflicts.ConflictsOperation;
import t3.history.restore.RestoreAction;
import t3.history.storage.service.HistoryException;
import t3.history.storage.service.HistoryService;
import t3.utils.concurrent.AppExecutors;
import t3.utils.swt.PipelineBar;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.ClosableTab;

/**
 * The "Documents" page of the collection history tab: the documents of the selected entry as a
 * restore would write them (deleted documents as they were; updated documents as they were
 * before, or for an entry of single fields the current document with those fields put back),
 * listed by _id with the selected one shown as JSON. The page is added to the lower tab folder of
 * the history tab (the tab item given).
 */
public class DocumentsPanel extends OperationPanel {

    private static final JsonWriterSettings JSON = JsonWriterSettings.builder().indent(true).build();

    private final HistoryService historyService;
    private final StackLayout stack = new StackLayout();
    private final Composite emptyPanel;
    private final Composite calculatingPanel;
    private final SashForm documentsPanel;
    private final TableViewer table;
    private final Text documentText;
    /**
     * The entry on display, or null while the hint page shows; together with shownAction it
     * decides how reloadView reads it again.
     */
    private RequestId shownRequest;
    /**
     * Null for a delete entry, the restore action for an update entry.
     */
    private RestoreAction shownAction;
    /**
     * The action whose calculation is running; replaced by each restore and cleared by activate,
     * delete and finishRestore.
     */
    private RestoreAction pendingAction;

    public DocumentsPanel(PipelineBar parent, int style, Connection connection, String database,
                          HistoryService historyService, String collection, ClosableTab tabItem) {
        super(parent, style, connection, database, collection);
        this.historyService = historyService;
        setLayout(stack);

        emptyPanel = new Composite(this, SWT.NONE);
        emptyPanel.setLayout(new GridLayout(1, false));
        Label hint = new Label(emptyPanel, SWT.WRAP | SWT.CENTER);
        hint.setText("Select an entry of the list to see its documents.");
        hint.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
        // All stack children are created here, but which one shows is decided only through
        // stack.topControl.
        calculatingPanel = createCalculatingPanel(this);

        documentsPanel = new SashForm(this, SWT.HORIZONTAL);
        table = new TableViewer(documentsPanel, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
        table.getTable().setHeaderVisible(true);
        TableViewerColumn idColumn = new TableViewerColumn(table, SWT.LEFT);
        idColumn.getColumn().setText("_id");
        idColumn.getColumn().setWidth(260);
        idColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // Rows are the restored documents themselves, so the column shows the string form
                // of their _id; a null row shows empty.
                return element instanceof Document doc ? String.valueOf(doc.get("_id")) : "";
            }
        });
        table.setContentProvider(ArrayContentProvider.getInstance());
        documentText = new Text(documentsPanel, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
        // Selecting a row shows that document as indented JSON; an empty selection clears the
        // text.
        table.addSelectionChangedListener(e -> {
            Object first = ((IStructuredSelection) e.getSelection()).getFirstElement();
            documentText.setText(first instanceof Document doc ? doc.toJson(JSON) : "");
        });
        // The table takes 30 percent of the width and the JSON view 70.
        documentsPanel.setWeights(30, 70);
        stack.topControl = emptyPanel;

        CTabItem item = SwtUtils.createTabItem(parent, SWT.NONE);
        item.setText("Documents");
        item.setControl(this);
        // Selected only when the folder has no selection yet, so adding this page never pulls
        // focus from another page.
        if (parent.getSelectionIndex() < 0) {
            parent.setSelection(item);
        }
    }

    @Override
    public void activate() {
        // Clearing all three fields makes a result for an older restore be ignored and lets
        // reloadView fall back to the parent's reload.
        shownRequest = null;
        shownAction = null;
        pendingAction = null;
        showPanel(emptyPanel, stack);
    }

    /** Shows the documents a deleted-documents entry brings back. */
    public void delete(RequestId requestId) throws HistoryException {
        List<Document> documents = new ArrayList<>();
        // Read on the calling thread; a HistoryException reaches the caller before any field
        // changes.
        for (Document step : historyService.readSteps(collection, requestId)) {
            // Each step's saved document is shown as is; a step without one adds a null row.
            documents.add(step.get(StepConverter.BEFORE, Document.class));
        }
        shownRequest = requestId;
        shownAction = null;
        pendingAction = null;
        show(documents);
    }

    /**
     * Works out, in the background, the documents an update entry restores; finishRestore shows
     * them.
     */
    public CompletableFuture<List<Document>> restore(RestoreAction action) {
        // Set before calculating so finishRestore can tell this result from a later one.
        pendingAction = action;
        showPanel(calculatingPanel, stack);
        progressIndicator.reset();
        return calculate(action);
    }

    /** Shows the documents worked out by restore, unless another entry was selected meanwhile. */
    public void finishRestore(List<Document> documents, RestoreAction action) {
        // An identity check: once another entry was picked, or activate cleared the field, an
        // older result is dropped.
        if (action != pendingAction) {
            return;
        }
        pendingAction = null;
        // The entry comes from the action itself, so reloadView can repeat the same restore.
        shownRequest = action.params.getRequestId();
        shownAction = action;
        show(documents);
    }

    @Override
    public CompletableFuture calculate(RestoreAction action) {
        RequestId requestId = action.params.getRequestId();
        return CompletableFuture.supplyAsync(() -> {
            try {
                List<Document> steps = historyService.readSteps(collection, requestId);
                Map<Object, Document> live = new HashMap<>();
                List<Object> ids = new ArrayList<>();
                for (Document step : steps) {
                    // Only fields steps need the live document; for other steps restoredDocument
                    // returns the saved image, so no query runs when there are none.
                    if (StepConverter.SET_FIELDS.equals(step.getString(StepConverter.KIND))) {
                        ids.add(step.get("_id"));
                    }
                }
                if (!ids.isEmpty()) {
                    // One $in query for all fields steps; a document that is gone stays absent
                    // from live and its saved image is used.
                    for (Document doc : connection.getDatabase(database).getCollection(collection).find(Filters.in("_id", ids))) {
                        live.put(doc.get("_id"), doc);
                    }
                }
                List<Document> documents = new ArrayList<>();
                for (Document step : steps) {
                    documents.add(ConflictsOperation.restoredDocument(step, live.get(step.get("_id"))));
                }
                return documents;
            } catch (HistoryException e) {
                // Wrapped so the future fails with the HistoryException as its cause.
                throw new java.util.concurrent.CompletionException(e);
            }
        }, AppExecutors.BACKGROUND);
    }

    private void show(List<Document> documents) {
        if (isDisposed()) {
            return;
        }
        if (documents.isEmpty()) {
            // The entry is gone (restored or removed meanwhile): nothing to show.
            activate();
            return;
        }
        table.setInput(documents);
        documentText.setText("");
        if (!documents.isEmpty()) {
            // Setting the widget selection fires no event, so the viewer's selection is set again
            // to fire the listener and fill the JSON view with the first document.
            table.getTable().setSelection(0);
            table.setSelection(table.getSelection());
        }
        showPanel(documentsPanel, stack);
    }

    /** Shows the entry on display again, read anew. */
    @Override
    public void reloadView() {
        RequestId request = shownRequest;
        RestoreAction action = shownAction;
        // Nothing is on display, so the parent's reload runs instead.
        if (request == null) {
            super.reloadView();
            return;
        }
        // A delete entry is read again synchronously.
        if (action == null) {
            try {
                delete(request);
            } catch (HistoryException e) {
                // The entry is gone (restored or removed): nothing to show any more.
                activate();
            }
            return;
        }
        // An update entry is recalculated and the outcome handled on the UI thread: any failure
        // returns to the hint page, and finishRestore still drops the result if another entry was
        // chosen meanwhile.
        restore(action).whenComplete((documents, error) -> SwtUtils.runOnUi(() -> {
            if (isDisposed()) {
                return;
            }
            if (error != null) {
                activate();
            } else {
                finishRestore(documents, action);
            }
        }));
    }

    @Override
    protected String getCalculatingMessage() {
        return "Reading the documents of the history entry. Please wait.";
    }
}
