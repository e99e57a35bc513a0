/*
 * Builds and runs the history sub tab of the query history dialog. Its layout is a toolbar, then a
 * vertical resizable split with the history table in the first pane and a preview header and
 * editor in the second, then a compact preview bar below the split. createControl must run first,
 * because every widget field is null until then; it builds the widgets, sets the preview layout
 * through collapsePreview and calls reload. reload reads entries from the HistoryStore on the
 * calling thread and fills the table later on the UI thread. Menu, toolbar and table actions read
 * the table selection and then either hand one entry to the injected consumers or change the store
 * and reload.
 */
package t3.utils.bookmarks;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.history.HistoryEntry;
import t3.eldanex.gui.history.HistoryStore;
import t3.eldanex.gui.preview.QueryPreviewEditor;
import app.utils.QueryTypeLabels;
import app.utils.gui.DraftState;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.theming.Theme;
import t3.utils.help.HelpKeys;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.ResizableSashForm;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;
import t3.utils.telemetry.Telemetry;

public class QueryHistoryTab implements HistorySubTab, PreviewHost {

    /**
     * The owning dialog, closed after an entry is applied.
     */
    private final QueryHistoryDialog dialog;
    private Composite rootPanel;
    private QueryTabToolbar toolbar;
    private HistoryTable historyTable;
    private final QueryTypeLabels queryType;
    private final QueryTabType tab;

    private final QueryBookmarkTab bookmarkTab;
    private Composite splitContainer;
    private Composite previewPanel;
    private QueryPreviewEditor previewEditor;
    private ResizableSashForm splitter;
    private Composite historyPanel;
    private final HistoryStore historyStore;
    /**
     * Filter text used for the first load and by applyInitialFilter; an empty string stands in
     * when absent.
     */
    private final Optional<String> initialFilter;

    /**
     * Each of these three fields holds a wrapper, built in the constructor, that runs the injected
     * consumer through SwtUtils.runSafely.
     */
    private final BiConsumer<HistoryEntry, Boolean> applyConsumer;
    private final BiConsumer<HistoryEntry, Boolean> applyDefaultConsumer;
    private final BiConsumer<HistoryAction, HistoryEntry> historyActionConsumer;

    public QueryHistoryTab(QueryHistoryDialog dialog,
                           QueryTabType tab,
                           HistoryStore historyStore,
                           BiConsumer<HistoryEntry, Boolean> applyConsumer,
                           BiConsumer<HistoryEntry, Boolean> applyDefaultConsumer,
                           BiConsumer<HistoryAction, HistoryEntry> historyActionConsumer, QueryBookmarkTab bookmarkTab,
                           Optional<String> initialFilter) {
        this.dialog = dialog;
        this.tab = tab;
        this.historyStore = historyStore;
        // Wrapping once here means every path that reaches a consumer, whether menu, toolbar or
        // table, goes through runSafely without repeating it.
        this.historyActionConsumer = (action, item) -> SwtUtils.runSafely(
                () -> historyActionConsumer.accept(action, item));
        this.applyConsumer = (item, invert) -> SwtUtils.runSafely(
                () -> applyConsumer.accept(item, invert));
        this.applyDefaultConsumer = (item, invert) -> SwtUtils.runSafely(
                () -> applyDefaultConsumer.accept(item, invert));
        this.bookmarkTab = bookmarkTab;
        this.initialFilter = initialFilter;
        this.queryType = QueryTabType.getQueryType(tab);
    }

    @Override
    public QueryTypeLabels getQueryType() {
        return queryType;
    }

    @Override
    public Composite createControl(Composite parent) {
        rootPanel = new Composite(parent, SWT.NONE);
        rootPanel.setLayout(GridLayoutBuilder.create().build());

        // This local toolbar composite hides the field of the same name; the field itself is
        // assigned inside createHistoryToolbar.
        var toolbar = new Composite(rootPanel, SWT.NONE);
        toolbar.setLayoutData(GridDataBuilder.create().grabExcess(true, false).build());
        toolbar.setLayout(GridLayoutBuilder.create().margins(8, 5).build());
        createHistoryToolbar(toolbar);
        SwtUtils.configureRoot(rootPanel);

        // Gets only a layout here and is handed to HistoryTable below.
        var actions = new Composite(rootPanel, SWT.NONE);
        actions.setLayoutData(GridDataBuilder.create().grabExcess(true, false).build());
        actions.setLayout(GridLayoutBuilder.create().margins(8, 8).spacing(-1, 0).build());

        // Holds the splitter and, added after it by createPreview, the compact preview bar.
        splitContainer = new Composite(rootPanel, SWT.NONE);
        splitContainer.setLayoutData(GridDataBuilder.create().grabExcess(true, true).build());
        splitContainer.setLayout(GridLayoutBuilder.create().padding(8, 8, 0, 8).spacing(0, 8).build());

        // Vertical orientation puts the table pane above the preview pane.
        splitter = new ResizableSashForm(splitContainer, SWT.VERTICAL);
        splitter.setLayoutData(GridDataBuilder.create().grabExcess(true, true).build());
        splitter.setSashWidth(SwtUtils.scaled(8));

        historyPanel = new Composite(splitter, SWT.NONE);
        historyPanel.setLayoutData(GridDataBuilder.create().grabExcess(true, true).build());
        historyPanel.setLayout(GridLayoutBuilder.createSingleColumn().build());

        // The second column title is fixed and the first comes from getItemTypeName, for example
        // "SQL query" for SQL_TAB. This tab is passed both as the sub tab and as the preview host.
        this.historyTable = new HistoryTable(historyPanel, tab, this,
                Arrays.asList(getItemTypeName(), "Execution date and time"), this, actions);

        // Order matters here. The bar must follow the splitter inside splitContainer, and the
        // maximized preview must be added to the splitter after historyPanel, so that historyPanel
        // is the splitter's first child.
        createPreview(splitContainer);
        createMaximizedPreview(splitter);

        // Starts with the compact bar hidden and both splitter panes visible.
        collapsePreview();
        // A lone child takes the whole weight. Otherwise the first pane gets 60 and the second 40,
        // so a split about 500 pixels tall gives the table roughly 300.
        if (splitter.getChildren() != null && splitter.getChildren().length == 1) {
            splitter.setWeights(new int[]{100});
        } else {
            splitter.setWeights(new int[]{60, 40});
        }

        // The first load uses the initial filter text or an empty keyword, with init false so
        // refreshTable is not called.
        reload(initialFilter.orElse(""), false);

        return rootPanel;
    }

    @Override
    public void reload(String keyword, boolean init) {
        // The show-all flag from the table's draft state selects the scope passed to the store.
        var scope = this.historyTable.getDraftState().isShowAll();
        // The load runs on the calling thread; only the widget updates below are deferred.
        final var result = historyStore.loadEntries(keyword, scope);
        // Widgets are touched only on the UI thread. runAsync does not wait, so the new rows are
        // not there yet when reload returns.
        SwtUtils.runAsync(SwtUtils.getDisplay(), () -> {
            this.historyTable.setEntries(result);
            // Only callers that pass init as true get the extra refreshTable.
            if (init) {
                refreshTable();
            }
            refreshPreviewState();
            // Rebinds the preview editor to the table after its entries change.
            bindPreview(previewEditor, historyTable);
        });
    }

    @Override
    public void applyInitialFilter() {
        if (historyTable != null) {
            DraftState draftState = historyTable.getDraftState();
            // Skipped while the draft state is blocked; otherwise the initial filter, or empty
            // text, is set and then applied.
            if (!SwtUtils.isBlocked(draftState)) {
                draftState.setFilter(initialFilter.orElse(""));
                draftState.applyFilter();
            }
        }
    }

    /**
     * Compact bar holding a label and a tool button. A double-click on the bar or the label, or a
     * press of the button, calls collapsePreview.
     */
    protected void createPreview(Composite parent) {
        previewPanel = new Composite(parent, SWT.BORDER);
        // Two columns: the label grabs the spare width, and the tool bar sits after it.
        previewPanel.setLayout(GridLayoutBuilder.createCompact().columns(2).build());
        previewPanel.setLayoutData(GridDataBuilder.createAligned().grabExcess(true, false).align(SWT.FILL, SWT.CENTER).build());
        previewPanel.addMouseListener(new PreviewBarCollapseListener(this));

        var previewLabel = new Label(previewPanel, SWT.NONE);
        previewLabel.setText(String.format("%s preview", queryType.getDisplayName()));
        previewLabel.setLayoutData(
                GridDataBuilder.createAligned().align(SWT.LEFT, SWT.CENTER).grabExcess(true, false).build());
        previewLabel.addMouseListener(new PreviewLabelCollapseListener(this));

        var btnToolBar = (ToolBar) WidgetFactory2.toolBarFactory.createToolBar(previewPanel);
        var btnCollapse = new ToolItem(btnToolBar, SWT.PUSH);
        btnCollapse.setImage(IconRegistry.getImage(IconKey.CollapseUp));
        btnCollapse.addSelectionListener(new PreviewCollapseButtonListener(this));

        HelpKeys.setHelpKey(previewPanel, "QH_PREVIEW_PANEL_MINIMIZED");
        HelpKeys.setHelpKey(previewLabel, "QH_PREVIEW_LABEL_MINIMIZED");
        HelpKeys.setHelpKeys(btnToolBar, Map.of(
                btnCollapse, "QH_PREVIEW_BUTTON_SHOW"));
    }

    /**
     * Restores the split so both panes show, then takes the compact bar out of the layout. Setting
     * exclude with a zero height hint stops it from taking space, and layout(true, true) lays out
     * all descendants again so the change shows at once.
     */
    protected void collapsePreview() {
        splitter.setMaximizedControl(null);
        var grabData = (GridData) previewPanel.getLayoutData();
        grabData.heightHint = 0;
        grabData.exclude = true;
        previewPanel.setVisible(false);
        splitContainer.layout(true, true);
    }

    /**
     * Second splitter pane: a header row above the preview editor, in a grid with zero margins and
     * spacing so the two sit flush.
     */
    protected void createMaximizedPreview(Composite parent) {
        var parentPanel = new Composite(parent, SWT.BORDER);
        parentPanel.setLayout(GridLayoutBuilder.createCompact().margins(0, 0).spacing(0, 0).build());
        parentPanel.setLayoutData(
                GridDataBuilder.createAligned().grabExcess(true, false).align(SWT.FILL, SWT.CENTER).build());
        createPreviewHeader(parentPanel);
        HelpKeys.setHelpKey(parentPanel, "QH_PREVIEW_PANEL_MAXIMIZED");
        createPreviewEditor(parentPanel);
    }

    private void createPreviewHeader(Composite parentPanel) {
        var panel = new Composite(parentPanel, SWT.NONE);
        panel.setLayout(GridLayoutBuilder.createCompact().columns(2).build());
        panel.setLayoutData(
                GridDataBuilder.createAligned().grabExcess(true, false).align(SWT.FILL, SWT.CENTER).build());

        // A double-click on the header panel is handled by TabDoubleClickAdapter for this tab.
        panel.addMouseListener(new TabDoubleClickAdapter(this));
        // Draws a border in the theme's smooth-border colour, falling back to the system gray when
        // the theme has none.
        panel.addPaintListener(event -> SwtUtils.drawBorder(event.gc, panel,
                Theme.getColor("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY)), false, true, false, false));

        var previewLabel = new Label(panel, SWT.NONE);
        previewLabel.setText(String.format("%s preview", queryType.getDisplayName()));
        previewLabel.setLayoutData(
                GridDataBuilder.createAligned().align(SWT.LEFT, SWT.CENTER).grabExcess(true, false).build());
        // A double-click on this label and a press of the button below both call expandPreview.
        previewLabel.addMouseListener(new PreviewLabelExpandListener(this));

        var btnToolBar = (ToolBar) WidgetFactory2.toolBarFactory.createToolBar(panel);
        var btnExpand = new ToolItem(btnToolBar, SWT.PUSH);
        btnExpand.setImage(IconRegistry.getImage(IconKey.ExpandDown));
        btnExpand.addSelectionListener(new PreviewExpandButtonListener(this));

        HelpKeys.setHelpKey(previewLabel, "QH_PREVIEW_LABEL_MAXIMIZED");
        HelpKeys.setHelpKeys(btnToolBar, Map.of(
                btnExpand, "QH_PREVIEW_BUTTON_HIDE"));
    }

    /**
     * Maximizes historyPanel so the splitter shows only the table, and shows the compact bar again
     * at its natural height (SWT.DEFAULT). collapsePreview reverses both steps.
     */
    protected void expandPreview() {
        splitter.setMaximizedControl(historyPanel);
        var grabData = (GridData) previewPanel.getLayoutData();
        grabData.heightHint = SWT.DEFAULT;
        grabData.exclude = false;
        previewPanel.setVisible(true);
        splitContainer.layout(true, true);
    }

    /**
     * Title of the first table column. A tab not listed here logs a warning and yields
     * "Undefined".
     */
    private String getItemTypeName() {
        var type = "Undefined";
        if (QueryTabType.COLLECTION_TAB.equals(tab)) {
            type = "Query";
        } else if (QueryTabType.SQL_TAB.equals(tab)) {
            type = "SQL query";
        } else if (QueryTabType.INTELLI_SHELL.equals(tab)) {
            type = "Shell script";
        } else if (QueryTabType.AGGREGATION_EDITOR.equals(tab)) {
            type = "Aggregation pipeline";
        } else {
            Logger.warn("Undefined column title");
        }
        return type;
    }

    @Override
    public void createHistoryToolbar(Composite panel) {
        // Of the four toolbar callbacks, the first three lead to save, remove and clear, and the
        // fourth does nothing. Each one ignores the value it receives.
        toolbar = new QueryTabToolbar(
                panel,
                TabKind.HISTORY,
                tab,
                v -> onSaveHistory(),
                v -> onRemoveButton(),
                v -> onClearButton(),
                v -> {
                });
    }

    private void onSaveHistory() {
        handleHistoryAction(HistoryAction.QUERY_HISTORY_SAVE_BUTTON);
    }

    private void onRemoveButton() {
        removeSelectedEntries();
    }

    private void onClearButton() {
        clearAllEntries();
    }

    @Override
    public HistoryStore getHistoryStore() {
        return historyStore;
    }

    @Override
    public void createPreviewEditor(Composite parent) {
        previewEditor = new QueryPreviewEditor(parent, tab);
        HelpKeys.setHelpKey(previewEditor.getEditorArea()
                .getSourceViewer().getTextWidget(), "QH_PREVIEW_CONTENT_EDITOR");
        HelpKeys.setHelpKey(previewEditor.getEmptyHintLabel(), "QH_PREVIEW_EMPTY_HINT");
    }

    /**
     * Activation needs no work in this tab.
     */
    @Override
    public void setActive(boolean isActive) {
    }

    @Override
    public void refreshTable() {
        // Does nothing before createControl has built the table.
        if (historyTable == null) {
            return;
        }
        historyTable.refresh();
    }

    /**
     * Needs createControl to have run; returns the table's current selection as a raw List.
     */
    public List getSelectedItems() {
        return historyTable.getSelection();
    }

    public boolean isEmpty() {
        return historyTable.isEmpty();
    }

    @Override
    public void applySelectedEntry() {
        if (applyConsumer == null) {
            Logger.debug("Consumer is null to apply method");
            return;
        }
        var selectedItems = getSelectedItems();
        // isInvalidSelection decides, from rootPanel and the selection, whether to go on.
        if (isInvalidSelection(rootPanel, selectedItems)) {
            return;
        }
        // Applies the first entry of the selection.
        var entry = (HistoryEntry) selectedItems.get(0);
        // Telemetry is recorded on this path only, not in applyDefaultEntry.
        Telemetry.INSTANCE.logHistoryItemApplied(tab);
        applyConsumer.accept(entry, false);
        // The dialog closes as soon as the consumer has been called.
        dialog.closeWindow();
    }

    @Override
    public void applyDefaultEntry() {
        if (applyDefaultConsumer == null) {
            Logger.debug("Consumer is null to apply method");
            return;
        }
        var selectedItems = getSelectedItems();
        if (isInvalidSelection(rootPanel, selectedItems)) {
            return;
        }
        var entry = (HistoryEntry) selectedItems.get(0);
        applyDefaultConsumer.accept(entry, false);
        dialog.closeWindow();
    }

    @Override
    public void removeSelectedEntries() {
        var items = getSelectedItems();
        if (items == null || items.isEmpty()) {
            Logger.debug("No item selected");
            return;
        }
        // The number of selected entries is passed to the confirmation.
        if (!confirmRemove(rootPanel, items.size())) {
            return;
        }

        // The store change and reload run synchronously on the UI thread. Reload happens only if
        // the store reports a removal and rootPanel is still alive, and it uses an empty keyword
        // rather than the previous one.
        SwtUtils.runSync(SwtUtils.getDisplay(), () -> {
            if (historyStore.removeEntries(items)) {
                SwtUtils.runIfAlive(rootPanel, () -> reload("", false));
            }
        });
    }

    @Override
    public void clearAllEntries() {
        if (!confirmClear(rootPanel, "the history")) {
            return;
        }

        SwtUtils.runSync(SwtUtils.getDisplay(), () -> {
            // Unlike removal, clearing is followed by a reload whatever clearEntries does.
            historyStore.clearEntries();
            SwtUtils.runIfAlive(rootPanel, () -> reload("", false));
        });
    }

    /**
     * Package-visible so the context menu's save-as item can call it.
     */
    void handleHistoryAction(HistoryAction action) {
        if (historyActionConsumer == null) {
            return;
        }
        List items = getSelectedItems();
        // Exactly one entry is required; with zero or several the method only logs and returns.
        if (items == null || items.isEmpty()) {
            Logger.debug("No item selected");
            return;
        } else if (items.size() > 1) {
            Logger.debug("Multiple items selected");
            return;
        }
        ((HistoryEntry) items.get(0)).setId(UUID.randomUUID());
        this.historyActionConsumer.accept(action, (HistoryEntry) items.get(0));
    }

    @Override
    public void updateToolbarState() {
        // For example, two selected rows turn save off and the secondary button on. Delete depends
        // only on whether the table holds any entries.
        int count = getSelectedItems().size();
        toolbar.setSaveEnabled(count == 1);
        toolbar.setSecondaryEnabled(count > 0);
        toolbar.setDeleteEnabled(!isEmpty());
    }

    @Override
    public void showPreview(HistoryEntry item) {
        previewEditor.showEntry(item);
    }

    @Override
    public void showPreviewFlagged(HistoryEntry item, boolean isQueryManager) {
        // The flag is ignored here, so both preview methods show the entry the same way.
        previewEditor.showEntry(item);
    }

    @Override
    public void refreshState() {
        // Refreshing state here means only updating toolbar enablement.
        updateToolbarState();
    }

}
