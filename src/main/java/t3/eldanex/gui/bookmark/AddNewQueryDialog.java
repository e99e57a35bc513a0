/*
 * Provides the dialog that creates and saves a new query. createDialogArea builds name, location,
 * type and target rows, then a stack of four editor panels, one per query kind; changing the type
 * combo flips the visible panel and retargets the target selector. On Save, okPressed asks the
 * active tab to build a QueryNode, resolves name clashes in the chosen folder, and closes the
 * dialog only when FolderRegistry.save succeeds. The OK button and the LocationCombo share the
 * locationRestricted flag, which is recomputed whenever the name or location changes.
 */
package t3.eldanex.gui.bookmark;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.aggregation.query.AggregationQuery;
import t3.eldanex.gui.intellishell.ScriptType;
import t3.eldanex.gui.store.FolderRegistry;
import t3.eldanex.gui.queries.QueryNode;
import t3.eldanex.gui.sqltab.SqlQuery;
import t3.eldanex.gui.query.QueryTarget;
import sharing.QueryResource;
import app.utils.FeatureFlag;
import app.utils.FolderListProvider;
import app.utils.Platform;
import t3.utils.bookmarks.QueryFolderActions;
import t3.utils.bookmarks.ui.query.tabs.AggregationQueryTab;
import t3.utils.bookmarks.ui.query.tabs.CollectionQueryTab;
import t3.utils.bookmarks.ui.query.tabs.QueryTab;
import t3.utils.bookmarks.ui.query.tabs.ScriptQueryTab;
import t3.utils.bookmarks.ui.query.tabs.SqlQueryTab;
import app.utils.connman.LocationCombo;
import app.utils.gui.EnumComboBox;
import app.utils.gui.HintTextBox;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.SizedTrayDialog;
import utils.collectionview.CollectionTypeId;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

public class AddNewQueryDialog extends SizedTrayDialog implements FolderListProvider {

	private HintTextBox nameField;

	/**
	 * One tab per query kind; getActiveTab picks among them by the type combo's selection, and
	 * each is created by its panel factory during createDialogArea.
	 */
	private QueryTab collectionTab;
	private QueryTab scriptTab;

	private QueryTab sqlTab;

	private QueryTab aggregationTab;

	/**
	 * Stays null until createLocationRow runs, so anything reading it must run after the dialog
	 * area is built.
	 */
	private Combo locationCombo = null;

	EnumComboBox typeCombo;
	Composite tabHost;
	Composite collectionPanel;
	Composite scriptPanel;
	Composite sqlPanel;
	Composite aggregationPanel;

	/**
	 * Folder to preselect; it is applied in create() once the location combo exists.
	 */
	private final QueryResource initialLocation;

	/**
	 * Set in okPressed as soon as the query builds, before any save or overwrite prompt, and read
	 * by callers through getResult.
	 */
	private QueryNode result;
	/**
	 * Shared by reference with the LocationCombo and rewritten by updateOkButton, so both see the
	 * same restriction state.
	 */
	private final AtomicBoolean locationRestricted = new AtomicBoolean(false);
	/**
	 * Folder list taken once from FolderRegistry when the dialog is built; getFolders returns this
	 * same list later.
	 */
	private final List folders;

	private QueryTargetController targetController;

	public AddNewQueryDialog(final Shell parentShell, final QueryResource initialLoc) {
		super(parentShell, "AddNewQueryDialog_", true);
		// Snapshot of all folders at construction time; folders added while the dialog is open are
		// not reflected.
		this.folders = FolderRegistry.INSTANCE.getAllFolders();
		this.initialLocation = initialLoc;
		this.setDialogSize(600, 516);
	}

	@Override
	public void create() {
		super.create();
		// Must follow super.create(), because the location combo is only made while the dialog
		// area is built.
		selectAssignedResource(this.locationCombo, initialLocation);
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		Composite panel = (Composite) super.createDialogArea(parent);

		// Two columns throughout: labels in the left column, their controls in the right.
		panel.setLayout(GridLayoutBuilder.columnsBuilder().columns(2).equalWidth(false).margins(10, 10).spacing(10, 10).build());
		panel.setLayoutData(GridDataBuilder.builder().grab(true, true).build());

		// Return without Ctrl keeps doit set, so that key press is let through as a traversal
		// rather than blocked.
		panel.addTraverseListener(e -> {
			if (e.detail == SWT.TRAVERSE_RETURN) {
				if ((e.stateMask & SWT.CTRL) == SWT.NONE) {
					e.doit = true;
				}
			}
		});

		String id = "New query";

		// The row order here is the on-screen order; the target selector needs its label cell in
		// the left column, so it comes after the type row.
		createNameRow(panel, id);
		createLocationRow(panel);
		createTypeSelector(panel);
		createTargetSelector(panel);

		SwtUtils.setSpacing(panel, new Point(2, 1));

		// Spans both columns so the active query editor gets the full dialog width below the rows.
		this.tabHost = new Composite(panel, SWT.NONE);
		this.tabHost.setLayoutData(GridDataBuilder.builder().span(2, 1).grab(true, true).build());

		this.collectionPanel = createCollectionPanel(this.tabHost);
		this.sqlPanel = createSqlPanel(this.tabHost);
		this.aggregationPanel = createAggregationPanel(this.tabHost);
		this.scriptPanel = createScriptPanel(this.tabHost);

		StackLayout layout = new StackLayout();
		// Collection is shown first to match the type combo's default of SourceKind.COLLECTION;
		// changing one without the other leaves the panel and combo out of step.
		layout.topControl = collectionPanel;

		this.tabHost.setLayout( layout);

		return panel;
	}

	/**
	 * Each panel factory builds a two-column composite with a 600x400 size hint, creates its tab
	 * seeded with an empty or default query, and stores the tab in its field.
	 */
	private Composite createCollectionPanel(final Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayout(GridLayoutBuilder.builder().columns(2).margins(10, 10).build());
		panel.setLayoutData(GridDataBuilder.builder().size(600, 400).grab(true, true).build());

		// Seeds the collection tab with an empty JSON filter.
		CollectionTypeId query = new CollectionTypeId("{}");
		this.collectionTab = new CollectionQueryTab(panel, query);
		return panel;
	}

	private Composite createSqlPanel(final Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayout(GridLayoutBuilder.columnsBuilder().columns(2).margins(10, 10).build());
		panel.setLayoutData(GridDataBuilder.builder().size(600, 400).grab(true, true).build());

		SqlQuery query = new SqlQuery("", Instant.now());
		this.sqlTab = new SqlQueryTab(panel, query);

		return panel;
	}

	private Composite createAggregationPanel(final Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayout(GridLayoutBuilder.columnsBuilder().columns(2).margins(10, 10).build());
		panel.setLayoutData(GridDataBuilder.builder().size(600, 400).grab(true, true).build());

		// Seeds the aggregation tab with a script template containing an empty pipeline and
		// allowDiskUse set to false, so the user edits rather than types from scratch.
		AggregationQuery query = new AggregationQuery("db = db.getSiblingDB(\"testDb\");\n" +
		  "db.getCollection(\"testColl\").aggregate(\n" +
		  "  [\n" +
		  "  \n" +
		  "  ],\n" +
		  "  {\n" +
		  "   \"allowDiskUse\" : false\n" +
		  "  }\n" +
		  ");\n", Instant.now());

		this.aggregationTab = new AggregationQueryTab(panel, query);
		return panel;
	}

	private Composite createScriptPanel(final Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayout(GridLayoutBuilder.columnsBuilder().columns(2).margins(10, 10).build());
		panel.setLayoutData(GridDataBuilder.builder().size(600, 400).grab(true, true).build());

		ScriptType query = new ScriptType("", Instant.now());
		this.scriptTab = new ScriptQueryTab(panel, query);
		return panel;
	}

	/**
	 * Selection listener for the type combo: swaps the stack's top panel and then tells the target
	 * controller which target type the newly active tab expects.
	 */
	private void onTypeChanged(final SourceKind sourceKind) {
		StackLayout sl = (StackLayout) this.tabHost.getLayout();
		// The last handled kind is kept as widget data, so repeated events for the same kind do
		// nothing.
		if (sourceKind == this.typeCombo.getData("currentSelection")) {
			return;
		}
		this.typeCombo.setData("currentSelection", sourceKind);
		switch (sourceKind) {
			case COLLECTION -> sl.topControl = this.collectionPanel;
			case SCRIPT -> sl.topControl = this.scriptPanel;
			case SQL -> sl.topControl = this.sqlPanel;
			case AGGREGATION -> sl.topControl = this.aggregationPanel;
		}
		// StackLayout only shows the new topControl after a relayout.
		this.tabHost.layout();
		// Runs after the switch so getActiveTab already sees the new kind.
		this.targetController.setTargetType(getActiveTab().getTargetType());
	}

	/**
	 * Maps the combo's selected kind to its tab, mirroring the switch in onTypeChanged; returns
	 * null when the combo is disposed or nothing is selected.
	 */
	private QueryTab getActiveTab() {

		QueryTab result = null;

		if (!SwtUtils.isDisposed(this.typeCombo)) {
			final SourceKind type = (SourceKind) this.typeCombo.getSelection();
			if (type != null) {
				switch (type) {
					case COLLECTION -> result = this.collectionTab;
					case SCRIPT -> result = this.scriptTab;
					case SQL -> result = this.sqlTab;
					case AGGREGATION -> result = this.aggregationTab;
				}
			}
		}

		return result;
	}

	/**
	 * Reads the name, rejects it if too long, asks the active tab for a new QueryNode, then fills
	 * in name, folder and optional target.
	 */
	public QueryNode buildQuery() throws Exception {

		String queryRaw = getActiveTab().readText(this.nameField);
		// The length is checked before trimming, so a name of 120 characters plus 6 trailing
		// spaces (126) is rejected even though the stored name would be 120.
		if (queryRaw.length() > 125) {
			throw new QueryNameException(QueryFolderActions.buildNameTooLongMessage("query"));
		}
		final QueryNode newQuery = getActiveTab().createResource();
		newQuery.setName(queryRaw.trim());

		final QueryResource loc = (QueryResource) assignedResource(this.locationCombo);
		// No selected location gives a null folder id.
		newQuery.setFolderId(loc == null ? null : loc.getConfigId());

		final QueryTarget target = this.targetController.getTarget();
		// A target without a connection id is dropped, leaving the query without a target.
		if (target != null && target.getConnectionId() != null) {
			newQuery.setTarget(target);
		}
		return newQuery;
	}

	private void createTypeSelector(final Composite panel) {
		Label label = new Label(panel, SWT.NONE);
		label.setText("Query type:");
		label.setLayoutData(GridDataBuilder.builder().build());

		// Folder kinds (FOLDER, LOCAL_FOLDER, SHARED_FOLDER) are filtered out, so only real query
		// kinds can be chosen.
		List types = Arrays.stream(SourceKind.values()).filter(k -> !(k.equals(SourceKind.FOLDER) || k.equals(SourceKind.LOCAL_FOLDER) || k.equals(SourceKind.SHARED_FOLDER))).toList();
		this.typeCombo = new EnumComboBox(panel, types, SourceKind.COLLECTION, (Function<SourceKind, String>) SourceKind::getDescription);
		this.typeCombo.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
		this.typeCombo.addSelectionListener((Consumer<SourceKind>) this::onTypeChanged);
		// Records the initial selection so the first listener event for the same kind is ignored
		// by onTypeChanged.
		this.typeCombo.setData("currentSelection", this.typeCombo.getSelection());
	}

	private void createTargetSelector(final Composite parent) {
		Label label = new Label(parent, SWT.NONE);
		label.setText("Query target:");
		label.setLayoutData( GridDataBuilder.builder().build());
		// The controller adds its own widgets into the right-hand column next to this label.
		this.targetController = new QueryTargetController(parent, null);
	}

    public void createNameRow(final Composite panel, String initialValue) {

		Label label = new Label(panel, SWT.NONE);
		label.setText("Query name:");
		label.setLayoutData(GridDataBuilder.builder().build());

		Composite nameHost = new Composite(panel, SWT.NONE);
		nameHost.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
		// On macOS the name box is shifted 2 px left-inset and 3 px down; elsewhere no margins.
		int topMargin = Platform.isMac() ?3:0;
		int leftMargin = Platform.isMac() ?2:0;
		nameHost.setLayout( GridLayoutBuilder.builder().margins(leftMargin, topMargin, 0, 0).build());

		this.nameField = new HintTextBox(nameHost, initialValue);
		this.nameField.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
		// The initial value serves both as the hint and as the actual starting text.
		this.nameField.setText(initialValue);
		// Every edit re-evaluates whether Save may be enabled.
		this.nameField.addChangeListener(this::updateOkButton);
	}

    private boolean isNameBlank() {
        // A missing value is treated as empty, so absent, empty and whitespace-only names all
        // count as blank.
        return StringUtils.isBlank(this.nameField.getTextOptional().orElse(""));
    }
    
    private void updateOkButton() {
		QueryResource location = (QueryResource) assignedResource(this.locationCombo);
		// With team sharing enabled, only a shared folder is accepted; no location or a non-shared
		// one sets the restriction.
		this.locationRestricted.set( FeatureFlag.TEAM_SHARING.isEnabled() && (location == null || !location.isShared()));
    	// Button id 0 is the OK (Save) button in JFace.
    	Button ok = getButton(0);
    	if (!SwtUtils.isDisposed( ok)) {
    		// Save is enabled only when the location is not restricted and the name is not blank.
    		ok.setEnabled(! this.locationRestricted.get() && !isNameBlank());
    	}
    }
    
	private void createLocationRow(final Composite host) {
		Label label = new Label(host, SWT.NONE);
		label.setText("Location:");
		label.setLayoutData( GridDataBuilder.builder().build());
		this.locationCombo = new LocationCombo(host, this.locationRestricted).create();
		// Location changes can flip the restriction, so they re-run the same OK check as name
		// edits.
		this.locationCombo.addListener(SWT.Selection, e -> {
			updateOkButton();
		});
	}

	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		// Save comes first on Windows and last elsewhere; in both layouts Save stays the default
		// button.
		if (Platform.isWindows()) {
			createButton(parent, IDialogConstants.OK_ID, "&Save", true);
			createButton(parent, IDialogConstants.CANCEL_ID, "&Cancel", false);

		} else {
			createButton(parent, IDialogConstants.CANCEL_ID, "&Cancel", false);
			createButton(parent, IDialogConstants.OK_ID, "&Save", true);
		}
	}

	public QueryNode getResult() {
		return this.result;
	}

	@Override
	protected void configureShell(final Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Add new query");
	}

    /**
     * Builds the query, then runs the save on the display; the dialog closes only if
     * FolderRegistry.save returns true.
     */
    @Override
    protected void okPressed() {

    	QueryNode query;
		try {
			query = buildQuery();

		} catch (QueryNameException qne) {
			Logger.error(qne.getMessage(), qne);
			MessageDialogs.showErrorMessage(getShell(), "Query name is too long", qne.getMessage());
			return;
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
			MessageDialogs.showErrorMessage(getShell(), "Invalid Query Input", "The query contains error(s). Please review the query content.\n" + "\n" + e.getMessage());
			return;
		}

		this.result = query;

		Runnable save = ()->{
			final QueryResource parent = query.getFolder();
			// Looks for an existing entry in the target folder with the same name and type name.
			final QueryResource intruder = parent.findChild(query.getName(), query.getTypeName());
			boolean success = true;
			// An entry with the same name but another kind must be overwritten explicitly
			if (intruder != null) {
				// When the kinds match, or no entry is found, success stays true and the save
				// below runs directly.
				if (!query.getKind().toString().equals( intruder.getDetails().getKind())) {
					// A locked entry that cannot be overwritten ends the save with a warning and
					// keeps the dialog open.
					if (!QueryFolderActions.canOverwriteLocked(intruder)) {
						MessageDialogs.showWarning(getShell(), "Name already in use", String.format("A %s of this type named \"%s\" already exists and is set to read-only, so it can't be\noverwritten. Please choose a different name or folder.", query.getTypeLabel(), query.getName()), false);
						success = false;
					} else {
						if (!MessageDialogs.confirmWithPrompt(getShell(), "Name already in use", String.format("A %s of this type named \"%s\" already exists. Do you want to overwrite it?", query.getTypeLabel(), query.getName()), "Overwrite") ) {
							success = false;
						} else {
							// Only after the user confirms is the existing entry overwritten, and
							// the save proceeds only if that succeeds.
							success = FolderRegistry.overwrite(List.of(intruder));
						}
					}
				}
			}

			if (!success) {
				return;
			}

			// A failed save is only logged and the dialog stays open for another attempt.
			if (FolderRegistry.save( query, false)) {
				super.okPressed();
			} else
				Logger.warn("Failed to edit query " + query.getName());
		};

		SwtUtils.execute(SwtUtils.getDisplay(), save);
	}

	@Override
	public List getFolders() {
		return this.folders;
	}
}
