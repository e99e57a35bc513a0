/*
 * Shows restore-conflict calculation for one connection, database and collection as a tab,
 * swapping four views in a StackLayout: an empty-state prompt, a calculating panel, a no-conflicts
 * message and a compare view of the conflicts. calculate starts a ConflictsOperation for a
 * RestoreAction and returns its future; ConflictsDocumentView passes the result to showConflicts
 * on the UI thread, which records the action's ConflictStatus and picks the view to show. One
 * operation is tracked at a time, and starting a new one cancels a running one.
 */
package app.restore.conflicts;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.compare.model.FieldMode;
import app.evnorio.DiffRecord;
import app.evnorio.DiffRowBase;
import app.evnorio.FieldFilters;
import t3.evnorio.view.compare.CompareDocumentView;
import t3.history.ConflictSet;
import t3.capture.ActionType;
import t3.capture.RequestId;
import t3.history.conflicts.ConflictsOperation;
import t3.history.conflicts.ConflictsSpec;
import t3.history.conflicts.ConflictsSpecBuilder;
import t3.history.query.errors.QueryException;
import t3.history.restore.ConflictStatus;
import t3.history.restore.RestoreAction;
import app.utils.connman.Connection;
import app.utils.docsview.DocsViewMode;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.PipelineBar;
import t3.utils.swt.tabs.ClosableTab;

public class RestoreConflictsPanel extends OperationPanel {
	private final StackLayout stackLayout = new StackLayout();
	private final Composite emptyStatePanel;
	private final Composite calculatingPanel;
	private final Composite noConflictsPanel;

	/**
	 * Created inside createNoConflictsPanel and rewritten by updateNoConflictsTime whenever no
	 * conflicts are found.
	 */
	private Label noConflictsLabel;
	/**
	 * Replaced by a new view on every showConflicts call; the old one is disposed first.
	 */
	private CompareDocumentView conflictsView;

	private final ClosableTab conflictFilter;

	public RestoreConflictsPanel(PipelineBar parent, int style,
			Connection connection, String database, String collection,
			ClosableTab conflictFilter) {
		super(parent, style, connection, database, collection);

		setLayout(stackLayout);

		this.conflictFilter = conflictFilter;
		this.calculatingPanel = createCalculatingPanel(this);
		this.noConflictsPanel = createNoConflictsPanel(this);
		this.emptyStatePanel = createEmptyStatePanel(this);
		// Until an action is calculated, the prompt to select an action is on top.
		stackLayout.topControl = emptyStatePanel;

		// Registers this panel as the control of a new tab in the parent bar.
		CTabItem tabItem = SwtUtils.createTabItem(parent, SWT.NONE);
		tabItem.setText("Calculate restore conflicts");
		tabItem.setControl(this);
	}

	@Override
	public void activate() {
		// Activation always resets to the select-an-action prompt, hiding any earlier conflicts
		// view.
		showPanel(emptyStatePanel, stackLayout);
	}

	public boolean isCalculating() {
		// True only while an operation exists and reports itself running; false before the first
		// calculate.
		return operation != null && operation.isRunning();
	}

	public void cancel() {
		if (operation != null && operation.isRunning()) {
			operation.cancel();
		}
	}

	@Override
	public CompletableFuture<ConflictsSpec> calculate(RestoreAction action)
			throws QueryException {
		// A running calculation is cancelled before the field is overwritten, so it does not keep
		// working untracked.
		if (operation != null && operation.isRunning()) {
			operation.cancel();
		}

        showPanel(calculatingPanel, stackLayout);
		progressIndicator.reset();
        // Both sides of the diff row start from records built with "{}" arguments and empty field
        // filters, comparing all fields.
        DiffRecord leftRecord = new DiffRecord(connection, database, collection, "{}", "{}");
        DiffRecord rightRecord = new DiffRecord(connection, database, collection, "{}", "{}");
        DiffRowBase diffRow = new DiffRowBase(leftRecord, rightRecord, true, new FieldFilters(),
                FieldMode.ALL_FIELDS, new FieldFilters(), new FieldFilters());

        // Only the request id and action type of the action feed the spec; verbose output is off.
        RequestId requestId = action.params.getRequestId();
        ActionType actionType = action.params.getActionType();

        ConflictsSpec spec = new ConflictsSpecBuilder()
				.connection(connection).actionType(actionType).requestId(requestId).verbose(false)
				.diffRow(diffRow).build();

		// Stored so isCalculating and cancel act on this run; the returned future is what
		// ConflictsDocumentView.refresh waits on.
		operation = new ConflictsOperation(spec);
		return operation.execute();
	}

	public void showConflicts(ConflictsSpec result, RestoreAction action) {
		try {
			if (conflictsView != null) {
				conflictsView.dispose();
			}
			conflictsView = new ConflictsDocumentView(this,
					this, DocsViewMode.DEFAULT, connection,
					true, true, result, action);
			conflictsView.attach(conflictFilter);

			// Conflicts, action type and diff row are read from the result spec passed in.
			final ConflictSet conflicts = result.getConflicts();
			final ActionType actionType = result.getActionType();
			final DiffRowBase diffRow = result.getDiffRow();
			final DiffRecord diffRecord = diffRow.getRecord();

			// An empty item list marks the action NO_CONFLICTS and stamps the current time into
			// the message; otherwise the action is marked CONFLICTS_EXIST and the view is filled.
			if (conflicts.getItems().isEmpty()) {
				action.status = ConflictStatus.NO_CONFLICTS;
				updateNoConflictsTime();
				showPanel(noConflictsPanel, stackLayout);
			} else {
				action.status = ConflictStatus.CONFLICTS_EXIST;
				conflicts.prepare();
				conflictsView.setConnection(connection);
				conflictsView.setHeader(conflicts.getTitle());
                // The source label depends on the action type: Update gets the
                // history-plus-live-data label, every other type the Collection History label,
                // with the same rows.
                if (actionType == ActionType.Update) {
					conflictsView.addSource("Virtual document (Collection History + Live data)",
                            diffRecord.getRows());
				} else {
                	conflictsView.addSource("Collection History", diffRecord.getRows());
                }
                conflictsView.setDiffRow(diffRow);
				conflictsView.setOptions(conflicts.getFilter());
                conflictsView.setItems(conflicts.getItems());
                // The item list is non-empty in this branch, so index 0 exists.
                conflictsView.setSelectedIndex(0);

				showPanel(conflictsView, stackLayout);
			}
		} catch (QueryException error) {
			// Wrapped in the unchecked CompletionException so the checked QueryException can leave
			// this method, which declares none.
			throw new CompletionException(error);
		}
	}

	private Composite createEmptyStatePanel(Composite parent) {
		// Spacer labels above and below grab the extra height, centring the icon and message
		// vertically; the scroll bar is created but hidden.
		Composite pane = new Composite(parent, SWT.V_SCROLL);

		pane.setLayout(GridLayoutBuilder.createDefault().build());
		pane.setLayoutData(GridDataBuilder.createDefault()
				.alignment(SWT.FILL, SWT.FILL).span(1, 1)
				.grab(true, true).build());
		pane.getVerticalBar().setVisible(false);

		new Label(pane, SWT.NONE).setLayoutData(GridDataBuilder.create()
				.alignment(SWT.FILL, SWT.FILL)
				.grab(true, true).build());

		Label icon = new Label(pane, SWT.NONE);
		icon.setImage(IconRegistry.get(IconKey.Info));
		icon.setLayoutData(GridDataBuilder.create()
				.alignment(SWT.FILL, SWT.CENTER)
				.grab(true, false).build());
		icon.setAlignment(SWT.CENTER);

		Label message = new Label(pane, SWT.WRAP);
		message.setLayoutData(GridDataBuilder.create()
				.alignment(SWT.CENTER, SWT.CENTER)
				.grab(true, false).build());
		message.setText("Please select an action from the list to see conflicts.");
		message.setAlignment(SWT.CENTER);

		new Label(pane, SWT.NONE).setLayoutData(GridDataBuilder.create()
				.alignment(SWT.FILL, SWT.FILL)
				.grab(true, true).build());

		return pane;
	}

	private Composite createNoConflictsPanel(Composite parent) {
		Composite pane = new Composite(parent, SWT.NONE);

		// Zero margins on every side, with the same grabbing spacers centring the check icon and
		// message.
		pane.setLayout(GridLayoutBuilder.create()
				.columns(1).equalWidth(false)
				.marginWidth(0, 0).marginHeight(0, 0)
				.margins(0, 0, 0, 0)
				.build());
		pane.setLayoutData(GridDataBuilder.createDefault()
				.alignment(SWT.FILL, SWT.FILL).span(1, 1)
				.grab(true, true).build());

		new Label(pane, SWT.NONE).setLayoutData(GridDataBuilder.create()
				.alignment(SWT.FILL, SWT.FILL)
				.grab(true, true).build());

		Label check = new Label(pane, SWT.WRAP);
		check.setImage(IconRegistry.get(IconKey.Success));
		check.setLayoutData(GridDataBuilder.create()
				.alignment(SWT.CENTER, SWT.CENTER)
                .grab(true, false).build());

		noConflictsLabel = new Label(pane, SWT.WRAP);
		noConflictsLabel.setLayoutData(GridDataBuilder.create()
				.hint(-1, 10)
                .alignment(SWT.CENTER, SWT.CENTER)
                .grab(true, false).build());
        // Runs after noConflictsLabel is assigned just above; calling it earlier would dereference
        // a null label.
        updateNoConflictsTime();
		noConflictsLabel.setAlignment(SWT.CENTER);

        new Label(pane, SWT.NONE).setLayoutData(GridDataBuilder.create()
                .alignment(SWT.FILL, SWT.FILL)
                .grab(true, true).build());

		return pane;
	}

	private void updateNoConflictsTime() {
        // Formatted with the default locale's medium date-time style, so the text differs by
        // locale.
        String dateTime = LocalDateTime.now()
                .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM));
        noConflictsLabel.setText("No restore conflicts found as of " + dateTime + ".\n" +
                "This action is safe to restore.");
    }

	public void addRefreshListener(Runnable consumer) {
		// Listeners go into the inherited refreshListeners collection; nothing in this class calls
		// them.
		refreshListeners.add(consumer);
	}

	@Override
	protected String getCalculatingMessage() {
		return "Calculating restore conflicts. Please wait, this may take a while.";
	}
}
