/*
 * Builds a resizable manager dialog with a tab bar holding a bookmark tab and, only when a
 * history-load callback is given, a history tab placed to its left. The dialog tracks which tab is
 * active by matching the selected tab's title against each TabKind's title. That value decides
 * which tab's loadSelection the Load button calls. Switching tabs re-lays out the shell and
 * refreshes every tab that exists. Closing is routed through SwtUtils.runOnDisplay on the default
 * display.
 */
package t3.utils.bookmarks;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.bookmark.TreeExpansionStore;
import t3.eldanex.gui.store.FolderRegistry;
import t3.eldanex.gui.query.QueryStore;
import app.utils.Platform;
import t3.utils.gui.dialogs.SizedTrayDialog;
import t3.utils.help.TabHelpRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.PipelineBar;
import t3.utils.swt.SwtUtils;

public class QueryHistoryDialog extends SizedTrayDialog {

    private final QueryTabType queryType;
    /**
     * Starts as the constructor value and is then overwritten by onTabSelected, so
     * loadSelectedItem always acts on the tab the user last picked.
     */
    private TabKind activeTab;
    /**
     * Stays null when onHistoryLoad is null, so every use of it is null-checked.
     */
    private QueryHistoryTab historyTab;
    private QueryBookmarkTab bookmarkTab;
    private final QueryStore queryStore;
    private final FolderRegistry folderCollection;
    BiConsumer onLoad;
    BiConsumer onDelete;
    BiConsumer onHistoryLoad;
    private final Optional initialItem;
    private TreeExpansionStore selectedItem;

    public QueryHistoryDialog(final Shell parent,
            final QueryTabType queryType,
            final TabKind activeTab,
            final Optional initialItem,
            final QueryStore queryStore,
            final FolderRegistry folderCollection,
            final BiConsumer onLoad,
            final BiConsumer onDelete,
            final BiConsumer onHistoryLoad) {
        super(parent, "HistoryBookmarkManagerWindow_", true);
        this.queryType = Objects.requireNonNull(queryType);
        this.activeTab = Objects.requireNonNull(activeTab);
        this.initialItem = initialItem;
        this.onLoad = Objects.requireNonNull(onLoad);
        this.onDelete = onDelete;
        this.onHistoryLoad = onHistoryLoad; // can be null (when query history is not applicable)
        
        this.queryStore = Objects.requireNonNull(queryStore);
        this.folderCollection = Objects.requireNonNull(folderCollection);
        setDialogSize(650, 600);
        setWindowTitle(queryType.getManagerTabTitle());
    }

    // Create the dialog area (the main content area between the title and button bar)
    @Override
    protected Control createDialogArea(final Composite parent) {

        final Composite area = (Composite) super.createDialogArea(parent);

        area.setLayout(GridLayoutBuilder.create().margins(10, 10).spacing(10, 10).build());
        area.setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).build());

        final PipelineBar tabFolder = new PipelineBar(area, true);
        tabFolder.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        bookmarkTab = new QueryBookmarkTab(this, queryType, folderCollection, onLoad, onDelete);

        // The history tab receives bookmarkTab, which is why bookmarkTab is built first. Adding it
        // before the bookmark tab puts it at index 0.
        if (onHistoryLoad != null) {
            this.historyTab = new QueryHistoryTab(this, queryType, queryStore, onLoad, onDelete, onHistoryLoad, bookmarkTab, initialItem);
            tabFolder.addTab(TabKind.HISTORY.getTabTitle(queryType), historyTab.createControl(tabFolder));
        }

        tabFolder.addTab(TabKind.BOOKMARK.getTabTitle(queryType), bookmarkTab.createControl(tabFolder));

        // Both help keys are registered by title even when the history tab is absent; a title with
        // no matching tab simply has no tab to attach to.
        TabHelpRegistry.registerTabHelp(tabFolder, Map.of(TabKind.HISTORY.getTabTitle(queryType), "QH_TAB_QUERY_HISTORY",
                        TabKind.BOOKMARK.getTabTitle(queryType), "QH_TAB_QUERY_BROWSER"));

        tabFolder.addSelectionListener(new TabSelectionListener(this));

        final HistorySubTab defaultTab;
        // A BOOKMARK start selects index 1. Any other start keeps the first tab, which is history
        // if present and otherwise the bookmark tab.
        if (TabKind.BOOKMARK.equals(activeTab)) {
            tabFolder.setSelection(1);
            defaultTab = bookmarkTab;
        } else {
            defaultTab = historyTab != null ? historyTab : bookmarkTab;
        }

        // Only the default tab is refreshed here; the others are refreshed the next time
        // onTabSelected runs.
        SwtUtils.runAsync(() -> defaultTab.refresh());

        return area;
    }

    // part of internal listener: responds to tab selection
    final void onTabSelected(final SelectionEvent e) {
        // Events without a CTabItem or without a title are ignored, so activeTab and the tab
        // contents stay as they were.
        if (e == null || !(e.item instanceof CTabItem)) {
            return;
        }
        final CTabItem tab = (CTabItem) e.item;
        final String tabTitle = tab.getText();
        if (StringUtils.isBlank(tabTitle)) {
            return;
        }
        // Titles come from getTabTitle(queryType), so they must differ per kind for this match to
        // work. If no title matches, activeTab keeps its previous value.
        for (final TabKind kind : TabKind.values()) {
            if (kind.getTabTitle(queryType).equals(tabTitle)) {
                activeTab = kind;
                break;
            }
        }
        // Both tabs are refreshed whichever one was chosen, so switching away from a tab also
        // reloads it.
        tab.getControl().getShell().layout(true, true);
        if (historyTab != null) {
            historyTab.refresh();
        }
        bookmarkTab.refresh();
    }

    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        parent.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());

        final Label spacer = new Label(parent, SWT.NONE);
        spacer.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());

        // The spacer label takes a grid cell of its own, so the column count is raised by one.
        // Because it grabs horizontal space, the buttons are pushed to the right.
        final GridLayout layout = (GridLayout) parent.getLayout();
        layout.numColumns++;
        layout.makeColumnsEqualWidth = false;

        // add buttons based on platform
        if (Platform.isWindows()) {
            createButton(parent, Window.OK, "&Load", true);
            createButton(parent, Window.CANCEL, "&Close", false);
        } else {
            createButton(parent, Window.CANCEL, "&Close", false);
            createButton(parent, Window.OK, "&Load", true);
        }

        TabHelpRegistry.registerButtonHelp(this::getButton);
    }

    @Override
    protected void buttonPressed(final int buttonId) {
        switch (buttonId) {
            case Window.OK:
                loadSelectedItem();
                break;
            case Window.CANCEL:
                handleClose();
                break;
            default:
                Logger.warn(String.format("unrecognized button id: %d", buttonId));
                break;
        }
    }

    private void loadSelectedItem() {
        // If activeTab is HISTORY but no history tab exists, neither branch runs and Load does
        // nothing.
        if (historyTab != null && TabKind.HISTORY.equals(activeTab)) {
            historyTab.loadSelection();
        } else if (TabKind.BOOKMARK.equals(activeTab)) {
            bookmarkTab.loadSelection();
        }
    }

    private void handleClose() {
        closeWindow();
    }

    /**
     * Public so the tabs can close the dialog. The actual close call is handed to
     * SwtUtils.runOnDisplay on the default display.
     */
    public void closeWindow() {
        SwtUtils.runOnDisplay(Display.getDefault(), this::close);
    }
}
