/*
 * Shows a tool-style popup shell, parented to the anchor control's shell, where the user browses a
 * tree of context nodes, activates them with Space or Enter, narrows the list by typing into a
 * filter field, and can clear all attached items. The host supplies the anchor, the predicates and
 * the callbacks. show, update and openWithLoading push a ContextState or a loading state in, and
 * user actions go back out through the host's onSelect, onFilterChange, onShortcut and onHide
 * hooks. The shell is built once and then hidden and re-shown; it is rebuilt only when the anchor
 * now lives in a different shell. Keys are handled in three places (keys forwarded from the anchor
 * through handleKeyPress, the filter field and the tree), and display-wide filters hide the popup
 * when focus or clicks go elsewhere.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.IdentityHashMap;
import java.util.Map;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

import app.utils.Platform;
import t3.utils.swt.ColorPalette;
import app.utils.gui.ProgressSpinner;
import app.utils.gui.SpinnerFactory;
import app.utils.gui.SpinnerStyle;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * Every method touches SWT widgets, so all calls must come from the display's UI thread; deferred
 * steps go through Display.asyncExec so that they also run there.
 */
public class ContextSelectorPopup {

    /**
     * Fixed popup height in pixels, used by position() for every placement and also handed to
     * ChipBar.
     */
    private static final int POPUP_HEIGHT = 360;
    /**
     * Lower bound on the popup width; an anchor wider than this widens the popup to the anchor's
     * own width.
     */
    private static final int POPUP_MIN_WIDTH = 380;
    /**
     * Initial column width only; resizeColumn later replaces it with the tree's client width once
     * that is wider than 50 pixels.
     */
    private static final int TREE_COLUMN_WIDTH = 600;
    /**
     * Minimum row height; measureItem raises any smaller native height to this value.
     */
    private static final int ROW_HEIGHT = 22;

    /**
     * Read afresh on each call rather than copied into fields, so disposeIfForeign can notice when
     * the anchor has moved to another shell.
     */
    private final PopupHost host;

    private Shell shell;
    private Label manageLabel;
    private Label countLabel;
    private Composite chipContainer;
    private ToolItem clearAllItem;
    private Text filterText;
    private Composite contentStack;
    private StackLayout stackLayout;
    private Composite loadingPane;
    private ProgressSpinner spinner;
    private Composite treePane;
    private Tree tree;
    private TreeViewer treeViewer;
    private SelectionState treeRefresher;
    private ChipBar chipBar;
    /**
     * Package-visible menu state for the tree; it is cleared before every rebuild and again when
     * the shell is disposed.
     */
    MenuState treeNavigator;

    /**
     * Maps each node's target to its TreeItem by identity, so equal but distinct targets get
     * separate entries; it is emptied at the start of applyItems and refilled by mapItem during
     * findSelection.
     */
    private final Map itemMap = new IdentityHashMap<>();

    // Live state
    private int totalCount;
    /**
     * Last count pushed in, kept so refreshCount can redraw the label without fresh state.
     */
    private int attachedCount;
    // Guards the filter text widget from firing onFilterChange while the
    // text is set programmatically.
    private boolean suppressFilterEvents;
    /**
     * Read by expandMatching, so it must be assigned before applyItems runs.
     */
    private boolean expandAllMatches;

    public ContextSelectorPopup(PopupHost host) {
        this.host = host;
    }

    public boolean isShowing() {
        return !SwtUtils.isNullOrDisposed(shell) && shell.isVisible();
    }

    /**
     * Does nothing when the anchor or its shell is gone. The order matters: the counts, filter
     * text, chips and expand flag are set before applyItems so the rebuild sees them, and the
     * shell is positioned before it becomes visible.
     */
    public void show(ContextState state) {
        if (SwtUtils.isNullOrDisposed(host.getAnchor()) ||
            SwtUtils.isNullOrDisposed(host.getAnchor().getShell()))
            return;

        disposeIfForeign();
        if (SwtUtils.isNullOrDisposed(shell)) createShell();

        totalCount = state.getTotalCount();
        // A null filter from the state is treated as empty, so the field is cleared rather than
        // left holding old text.
        setFilterText(state.getFilterText() == null ? "" : state.getFilterText());
        setAttachedCount(state.getAttachedCount());
        setChips(state.getChips());
        expandAllMatches = state.isExpandAll();
        applyItems(state.getItems());
        position();

        shell.setVisible(true);
        shell.forceActive();

        // Focus is requested again on the next tick, after the shell is shown.
        Display.getDefault().asyncExec(this::focusTree);
    }

    /**
     * Unlike show, this leaves the filter text and the position alone, so text the user is typing
     * is not overwritten while results stream in; it is a no-op while the popup is hidden.
     */
    public void update(ContextState state) {
        if (SwtUtils.isNullOrDisposed(shell) || !shell.isVisible()) return;

        totalCount = state.getTotalCount();
        setAttachedCount(state.getAttachedCount());
        setChips(state.getChips());
        expandAllMatches = state.isExpandAll();
        applyItems(state.getItems());
    }

    /**
     * Clear-all is enabled only for a positive count; for example, 0 disables it and 3 enables it.
     */
    private void setAttachedCount(int count) {
        attachedCount = count;
        if (!SwtUtils.isNullOrDisposed(countLabel)) {
            countLabel.setText("Context attached: " + count);
        }
        if (!SwtUtils.isNullOrDisposed(clearAllItem)) {
            clearAllItem.setEnabled(count > 0);
        }
    }

    /**
     * Silently ignored until createShell has built the chip bar.
     */
    private void setChips(java.util.List chips) {
        if (chipBar == null) return;
        chipBar.setChips(chips);
    }

    /**
     * Re-renders the stored count; manageLabel is checked only to make sure the header exists.
     */
    public void refreshCount() {
        if (SwtUtils.isNullOrDisposed(shell) || !shell.isVisible()) return;
        if (SwtUtils.isNullOrDisposed(manageLabel)) return;
        setAttachedCount(attachedCount);
    }

    /**
     * Returns early when the text is unchanged, so the caret is not moved under the user. The flag
     * is reset in finally, so an exception cannot leave filter events muted.
     */
    private void setFilterText(String text) {
        if (SwtUtils.isNullOrDisposed(filterText)) return;
        if (text.equals(filterText.getText())) return;
        suppressFilterEvents = true;
        try {
            filterText.setText(text);
            filterText.setSelection(text.length());
        } finally {
            suppressFilterEvents = false;
        }
    }

    /**
     * Runs as a deferred task, so the shell or tree may have been disposed in between; both are
     * checked first.
     */
    private void focusTree() {
        if (SwtUtils.isNullOrDisposed(shell) ||
            SwtUtils.isNullOrDisposed(tree)) return;
        shell.forceActive();
        tree.forceFocus();
    }

    // Updates the attached count and the chips from a plain item list.
    public void setContextItems(java.util.List contextItems) {
        // A null list counts as zero attached items but is still passed to the chip bar as is.
        if (SwtUtils.isNullOrDisposed(manageLabel)) return;
        setAttachedCount(contextItems == null ? 0 : contextItems.size());
        setChips(contextItems);
    }

    /**
     * Clears the filter silently, hides the shell, runs onHide and then returns focus to the
     * anchor. Unlike hide, it does not first check whether the popup is visible.
     */
    public void close() {
        clearFilter();
        if (!SwtUtils.isNullOrDisposed(shell)) shell.setVisible(false);
        if (host.getOnHide() != null) host.getOnHide().run();
        if (!SwtUtils.isNullOrDisposed(host.getAnchor())) host.getAnchor().setFocus();
    }

    private void clearFilter() {
        // Muting filter events keeps the reset from reaching the host as a new filter request.
        if (SwtUtils.isNullOrDisposed(filterText) || filterText.getText().isEmpty()) return;
        suppressFilterEvents = true;
        try {
            filterText.setText("");
        } finally {
            suppressFilterEvents = false;
        }
    }

    /**
     * Disposal fires the dispose listeners added in createShell and installDismissListeners, which
     * remove the display filters and clear the tree menu state.
     */
    public void dispose() {
        if (!SwtUtils.isNullOrDisposed(shell)) shell.dispose();
    }

    /**
     * Handles keys that arrive at the anchor while the popup is open and returns true when it
     * consumed them. Close keys are tested first, then the shortcut, the arrows, Space and finally
     * typing, so a printable key only reaches the filter when nothing earlier matched.
     */
    public boolean handleKeyPress(KeyEvent e, Runnable onFocusAgent) {
        if (!isShowing()) return false;

        if (handleCloseKey(e, onFocusAgent)) return true;
        if (isShortcut(e)) {
            invokeShortcut();
            e.doit = false;
            return true;
        }
        if (handleArrowKey(e)) return true;
        if (isSpaceKey(e)) { activateSelected(); e.doit = false; return true; }
        if (handleTypingKey(e)) { e.doit = false; return true; }

        return false;
    }

    private boolean handleCloseKey(KeyEvent e, Runnable onFocusAgent) {
        if (e.keyCode == SWT.ESC) { close(); e.doit = false; return true; }
        // Modified Enter is tested before plain Enter; it closes the popup and hands focus to
        // onFocusAgent without activating the selection.
        if (isModifiedEnter(e)) { close(); onFocusAgent.run(); e.doit = false; return true; }
        if (isEnterKey(e)) { activateSelected(); close(); e.doit = false; return true; }
        return false;
    }

    private boolean handleArrowKey(KeyEvent e) {
        if (e.keyCode == SWT.ARROW_DOWN) { moveSelection(1); e.doit = false; return true; }
        if (e.keyCode == SWT.ARROW_UP) { moveSelection(-1); e.doit = false; return true; }
        return false;
    }

    /**
     * Requires a space character and also rules out the Enter key codes.
     */
    private static boolean isSpaceKey(KeyEvent e) {
        return e.character == ' ' && e.keyCode != SWT.CR && e.keyCode != SWT.LF;
    }

    /**
     * Enter counts only when none of the listed stateMask bits is set, so a modified Enter does
     * not also activate the selection here.
     */
    private static boolean isEnterKey(KeyEvent e) {
        return (e.keyCode == SWT.CR || e.keyCode == SWT.LF)
            && (e.stateMask & ((1 << 16) | (1 << 17) | (1 << 18) | (1 << 22))) == 0;
    }

    private void createShell() {
        shell = new Shell(host.getAnchor().getShell(), SWT.BORDER | SWT.TOOL);
        // Vetoing the native close keeps the shell alive for reuse; close() hides it instead.
        shell.addListener(SWT.Close, e -> { e.doit = false; close(); });
        shell.setLayout(GridLayoutBuilder.create().numColumns(1).margins(6, 6, 6, 6).build());

        // createHeader must run first because it creates chipContainer, which ChipBar needs.
        createHeader(shell);

        // Chip area — wrap-aware strip of attached-context chips
        chipBar = new ChipBar(chipContainer, shell, POPUP_HEIGHT);

        // createBody creates treePane, which the Tree below is parented to.
        createBody(shell);

        tree = new Tree(treePane, SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.DOUBLE_BUFFERED);
        tree.setHeaderVisible(false);
        tree.setLinesVisible(false);

        treeViewer = new TreeViewer(tree);
        treeRefresher = new SelectionState(tree);
        // The menu state tests each target against the host's filter predicate and calls back into
        // this popup for keys, activation, selection and refresh.
        treeNavigator = new MenuState(tree, target -> host.getFilterPredicate().test(target),
            new TreeCallbacks(this::handleTreeKey, this::activate, this::selectItem, this::refreshTree));
        treeViewer.setContentProvider(new ContextTreeContentProvider());

        TreeViewerColumn column = new TreeViewerColumn(treeViewer, SWT.LEFT);
        TreeColumn treeColumn = column.getColumn();
        treeColumn.setWidth(TREE_COLUMN_WIDTH);
        // The column's label provider is EmptyLabelProvider, and paintItem takes over the row
        // background.
        column.setLabelProvider(new EmptyLabelProvider());

        tree.addControlListener(new ColumnResizeListener(this, treeColumn));
        tree.addListener(SWT.MeasureItem, this::measureItem);
        tree.addListener(SWT.EraseItem, this::paintItem);
        tree.addListener(SWT.Selection, e -> refreshTree());
        treeViewer.addTreeListener(new TreeExpandListener(this));
        // Clear the tree menu state when the shell is disposed.
        shell.addDisposeListener(e -> treeNavigator.clear());
        tree.addKeyListener(new CopyMenuHelper(this));
        // Filter row sits below the tree.
        createFilterBar(shell);

        // Hide the popup when activation, focus or clicks move to an
        // unrelated window.
        installDismissListeners();

        // Packs the shell to its preferred size; position() later sets the final bounds.
        shell.pack();
    }

    /**
     * Builds the body area: a {@link StackLayout} holding a spinner pane and
     * the tree pane.
     */
    private void createBody(Shell shell) {
        contentStack = new Composite(shell, SWT.NONE);
        stackLayout = new StackLayout();
        contentStack.setLayout(stackLayout);
        // The body grabs spare space in both directions, with a preferred height hint of 260
        // pixels.
        contentStack.setLayoutData(GridDataBuilder.create()
                .grab(true, true).size(-1, 260).build());

        loadingPane = createLoadingPane(contentStack);
        treePane = createTreePane(contentStack);

        // The tree pane starts on top; only showLoading(true) brings the spinner to the front.
        stackLayout.topControl = treePane;
    }

    private Composite createLoadingPane(Composite parent) {
        Composite pane = new Composite(parent, SWT.NONE);
        pane.setLayout(new GridLayout(1, false));

        // The spinner is kept in a field so showLoading can start and stop it.
        spinner = SpinnerFactory.create(pane, SWT.NONE, SpinnerStyle.Spinner24x24);
        GridData spinnerData = new GridData(SWT.CENTER, SWT.END, true, true);
        spinnerData.widthHint = 24;
        spinnerData.heightHint = 24;
        spinner.setLayoutData(spinnerData);

        Label message = new Label(pane, SWT.NONE);
        message.setText("Loading tabs and connections\u2026");
        message.setLayoutData(new GridData(SWT.CENTER, SWT.BEGINNING, true, true));

        return pane;
    }

    private static Composite createTreePane(Composite parent) {
        Composite pane = new Composite(parent, SWT.NONE);
        // FillLayout makes the single Tree fill the whole pane.
        pane.setLayout(new org.eclipse.swt.layout.FillLayout());
        return pane;
    }

    /**
     * Switches between the loading spinner and the tree, starting or
     * stopping the spinner accordingly.
     */
    public void showLoading(boolean loading) {
        if (SwtUtils.isNullOrDisposed(contentStack) || stackLayout == null) return;
        Composite target = loading ? loadingPane : treePane;
        // Returns early when the requested pane is already showing, so repeated calls neither
        // re-layout nor restart the spinner.
        if (stackLayout.topControl == target) return;
        stackLayout.topControl = target;
        contentStack.layout();
        if (!SwtUtils.isNullOrDisposed(spinner)) {
            if (loading) spinner.start();
            else spinner.stop();
        }
    }

    /**
     * Opens the popup in the loading state.
     */
    public void openWithLoading() {
        // Like show, but with no state yet. The popup opens on the spinner, and the first later
        // applyItems sees isLoadingShown and swaps the tree in.
        if (SwtUtils.isNullOrDisposed(host.getAnchor()) ||
            SwtUtils.isNullOrDisposed(host.getAnchor().getShell()))
            return;

        disposeIfForeign();
        if (SwtUtils.isNullOrDisposed(shell)) createShell();

        showLoading(true);

        position();
        shell.setVisible(true);
        shell.forceActive();

        Display.getDefault().asyncExec(this::focusTree);
    }

    private void createFilterBar(Shell shell) {
        Composite filterRow = new Composite(shell, SWT.NONE);
        filterRow.setLayout(GridLayoutBuilder.create().numColumns(1).spacing(0, 0).build());
        filterRow.setLayoutData(GridDataBuilder.create().grab(true, false).build());

        filterText = new Text(filterRow, SWT.BORDER | SWT.SINGLE | SWT.SEARCH | SWT.ICON_SEARCH);
        filterText.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        filterText.setMessage("Filter open tabs and tree collections");
        // Every edit is forwarded as the full current text unless a programmatic change has set
        // suppressFilterEvents.
        filterText.addModifyListener(e -> {
            if (!suppressFilterEvents && host.getOnFilterChange() != null) {
                host.getOnFilterChange().accept(filterText.getText());
            }
        });
        // The filter field's keys go through FilterKeyListener; typing itself stays with the Text
        // widget.
        filterText.addKeyListener(new FilterKeyListener(this));
    }

    private void createHeader(Shell shell) {
        Composite header = new Composite(shell, SWT.NONE);
        // Two columns: the title and the toolbar share the first row, while the count label and
        // the chip container span both columns below them.
        header.setLayout(GridLayoutBuilder.create()
            .numColumns(2)
            .spacing(8, 4)
            .build());
        header.setLayoutData(GridDataBuilder.create().grab(true, false).build());

        manageLabel = new Label(header, SWT.NONE);
        manageLabel.setText("Manage context");
        // The bold font is one point larger than the label's default font. It is an OS resource,
        // so it is disposed together with the label.
        FontData[] fds = manageLabel.getFont().getFontData();
        Font boldFont = new Font(getDisplay2(), fds[0].getName(),
            fds[0].getHeight() + 1, SWT.BOLD);
        manageLabel.setFont(boldFont);
        manageLabel.addDisposeListener(e -> {
            if (!boldFont.isDisposed()) boldFont.dispose();
        });
        manageLabel.setLayoutData(GridDataBuilder.create()
            .align(SWT.FILL, SWT.CENTER).grab(true, false).build());

        // Clear all button
        ToolBar toolBar = new ToolBar(header, SWT.FLAT);
        toolBar.setLayoutData(GridDataBuilder.create()
            .align(SWT.END, SWT.CENTER).build());

        clearAllItem = new ToolItem(toolBar, SWT.PUSH);
        clearAllItem.setText("Clear all  (" + getShortcutLabel() + ")");
        clearAllItem.setToolTipText("Remove every attached context item (" + getShortcutLabel() + ")");
        clearAllItem.addSelectionListener(new ClearAllListener(this));
        // Starts disabled because no items are attached yet; setAttachedCount enables it once the
        // count is positive.
        clearAllItem.setEnabled(false);

        countLabel = new Label(header, SWT.NONE);
        countLabel.setText("Context attached: 0");
        countLabel.setLayoutData(GridDataBuilder.create()
            .align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1).build());

        // Container holding the attached chips
        chipContainer = new Composite(header, SWT.NONE);
        RowLayout rl = new RowLayout(SWT.HORIZONTAL);
        // Wrapping lets chips flow onto further rows instead of widening the header.
        rl.wrap = true;
        rl.marginLeft = 0;
        rl.marginRight = 0;
        rl.marginTop = 0;
        rl.marginBottom = 4;
        rl.spacing = 6;
        chipContainer.setLayout(rl);
        chipContainer.setLayoutData(GridDataBuilder.create()
            .align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1).build());
    }

    // ─── Platform-qualified shortcut label ────────────────────────────────────

    private Display getDisplay2() {
        // Falls back to the default display when there is no live shell; inside createShell the
        // shell already exists, so its display is used.
        return (shell != null && !shell.isDisposed()) ? shell.getDisplay() : Display.getDefault();
    }

    private static String getShortcutLabel() {
        // The same label appears in both the button text and its tooltip, using the macOS symbols
        // on Mac.
        return Platform.isMac() ? "\u2318\u21e7K" : "Ctrl+Shift+K";
    }

    // ─── Shortcut detection ──────────────────────────────────────────────────

    final void invokeShortcut() {
        // The host hook is optional; without it the shortcut is consumed but does nothing.
        if (host.getOnShortcut() != null) host.getOnShortcut().run();
    }

    private static boolean isShortcut(KeyEvent e) {
        // Shift plus Ctrl, or Shift plus Command on Mac, must be held. Extra modifiers still
        // match, because only the required bits are tested.
        int required = SWT.SHIFT | (Platform.isMac() ? SWT.COMMAND : SWT.CONTROL);
        if ((e.stateMask & required) != required) return false;
        return e.keyCode == 'k' || e.keyCode == 'K'; // 'K' == 75
    }

    // ─── Focus management ────────────────────────────────────────────────────

    private void installDismissListeners() {
        // Without a live anchor shell no dismiss listeners are installed.
        Shell anchorShell = host.getAnchor().getShell();
        if (SwtUtils.isNullOrDisposed(anchorShell)) return;

        // Re-check ownership when the anchor's shell is deactivated or
        // iconified, and one tick later when the popup is deactivated.
        Listener dismiss = e -> scheduleDismissCheck();
        anchorShell.addListener(SWT.Deactivate, dismiss);
        anchorShell.addListener(SWT.Iconify, dismiss);
        // Deactivation of the popup is checked two ticks later (this asyncExec, then the one in
        // scheduleDismissCheck), which gives activation time to settle on the new shell.
        Listener deferredDismiss = e -> Display.getDefault().asyncExec(this::scheduleDismissCheck);
        shell.addListener(SWT.Deactivate, deferredDismiss);

        // Display-wide filters for clicks, focus changes and ESC. Held in
        // named variables so they can be removed on dispose.
        Display display = shell.getDisplay();

        Listener focusOut = e -> onFocusOutside(e);
        Listener focusChange = this::onDisplayFocus;
        Listener escapeFilter = this::onEscapeFilter;

        display.addFilter(SWT.MouseDown, focusOut);
        display.addFilter(SWT.FocusIn, focusChange);
        // ESC is handled as a display filter so it is seen before the
        // focused control handles it.
        display.addFilter(SWT.KeyDown, escapeFilter);

        // Removes everything installed here when the popup is disposed; otherwise the display
        // filters would outlive the popup and keep calling into it.
        shell.addDisposeListener(e -> {
            if (!SwtUtils.isNullOrDisposed(anchorShell)) {
                anchorShell.removeListener(SWT.Deactivate, dismiss);
                anchorShell.removeListener(SWT.Iconify, dismiss);
            }
            if (display != null && !display.isDisposed()) {
                display.removeFilter(SWT.MouseDown, focusOut);
                display.removeFilter(SWT.FocusIn, focusChange);
                display.removeFilter(SWT.KeyDown, escapeFilter);
            }
        });
    }

    /**
     * On any focus-in on the display, lets {@link ShellOwnership} decide from
     * the focused shell, the popup and the anchor's shell whether the popup
     * is hidden.
     */
    private void onDisplayFocus(Event e) {
        // Focus events from widgets that are not Controls are ignored.
        if (SwtUtils.isNullOrDisposed(shell) || !shell.isVisible()) return;
        Widget w = e.widget;
        if (w instanceof Control) {
            Control c = (Control) w;
            if (!SwtUtils.isNullOrDisposed(c)) {
                Shell focusShell = c.getShell();
                Shell anchorShell = SwtUtils.isNullOrDisposed(host.getAnchor()) ? null
                    : host.getAnchor().getShell();
                if (!ShellOwnership.isOutsidePopup(focusShell, shell, anchorShell)) return;
                hide();
            }
        }
    }

    /**
     * Closes the popup and consumes the event when ESC is pressed while
     * focus is inside the popup.
     */
    private void onEscapeFilter(Event e) {
        if (e.keyCode != SWT.ESC) return;
        if (SwtUtils.isNullOrDisposed(shell) || !shell.isVisible()) return;
        Display d = shell.getDisplay();
        Control focusControl = d.getFocusControl();
        // Only auto-dismiss when focus is inside the popup, so the same event
        // does not cancel an unrelated ESC elsewhere.
        if (focusControl == null || focusControl.getShell() != shell) return;
        close();
        e.doit = false;
    }

    /** Hides the popup when a mouse-down lands on a control outside it. */
    private void onFocusOutside(Event e) {
        // Any mouse-down in another shell hides the popup, including a click in the anchor's own
        // shell.
        if (SwtUtils.isNullOrDisposed(shell) || !shell.isVisible()) return;
        Widget w = e.widget;
        if (!(w instanceof Control)) return;
        Control c = (Control) w;
        if (SwtUtils.isNullOrDisposed(c)) return;
        Shell ws = c.getShell();
        // Control sits on the popup shell → keep open.
        if (ws == shell) return;
        hide();
    }

    // ─── Dismissal ───────────────────────────────────────────────────────────

    private void scheduleDismissCheck() {
        // Skips scheduling when the popup is already hidden; checkDismiss checks again once it
        // runs.
        if (SwtUtils.isNullOrDisposed(shell) || !shell.isVisible()) return;
        Display.getDefault().asyncExec(this::checkDismiss);
    }

    private void checkDismiss() {
        if (SwtUtils.isNullOrDisposed(shell) || !shell.isVisible()) return;
        // The popup stays open while either it or the anchor's shell is the active shell.
        if (isActiveShellOwned()) return;
        hide();
    }

    private boolean isActiveShellOwned() {
        // Active shell is the popup: keep.
        Shell active = shell.getDisplay().getActiveShell();
        if (active == shell) return true;
        // Active shell is the anchor's shell: keep.
        Shell trim = SwtUtils.isNullOrDisposed(host.getAnchor()) ? null
            : host.getAnchor().getShell();
        return trim != null && active == trim;
    }

    /**
     * Hides the popup and runs the host's {@code onHide} hook, like
     * {@code close()} but without moving focus to the anchor.
     */
    private void hide() {
        // Hides a visible popup and silently resets the filter; onHide runs only when the popup
        // was actually showing.
        if (SwtUtils.isNullOrDisposed(shell) || !shell.isVisible()) return;
        clearFilter();
        shell.setVisible(false);
        if (host.getOnHide() != null) host.getOnHide().run();
    }

    // ─── Keyboard / focus guards ─────────────────────────────────────────────

    private void disposeIfForeign() {
        // When ShellHelper.isDifferent reports the popup's parent and the anchor's shell as
        // different, the old shell is disposed and the field nulled, so the caller's next step
        // creates a fresh shell under the new parent.
        if (SwtUtils.isNullOrDisposed(shell) || SwtUtils.isNullOrDisposed(host.getAnchor())) return;
        Shell trim = host.getAnchor().getShell();
        Object p = shell.getParent();
        Shell popupParent = p instanceof Shell ? (Shell) p : null;
        if (ShellHelper.isDifferent(popupParent, trim)) {
            shell.dispose();
            shell = null;
        }
    }

    // ─── Filter input ────────────────────────────────────────────────────────

    final void handleFilterKey(KeyEvent e) {
        // Keys typed into the filter field itself; printable characters are left to the Text
        // widget.
        if (e.keyCode == SWT.ESC) { close(); e.doit = false; return; }
        // Backspace on an empty filter closes the popup instead of doing nothing.
        if (e.keyCode == SWT.BS && filterText.getText().isEmpty()) {
            close();
            e.doit = false;
            return;
        }
        if (isShortcut(e)) { invokeShortcut(); e.doit = false; return; }
        if (e.keyCode == SWT.ARROW_DOWN) { moveSelection(1); e.doit = false; return; }
        if (e.keyCode == SWT.ARROW_UP) { moveSelection(-1); e.doit = false; return; }
        // ENTER activates the selected item and closes the popup.
        if (isEnterKey(e)) { activateSelected(); close(); e.doit = false; return; }
    }

    // ─── Tree input ──────────────────────────────────────────────────────────

    final void handleTreeKey(KeyEvent e) {
        // The shared keys come first, then Space activates the selection, and only then are other
        // keys sent to the filter; so Space never reaches the filter from the tree.
        if (handleTreeKeyCommon(e)) return;
        if (e.character == ' ') { activateSelected(); e.doit = false; return; }
        // Type-ahead: printable keys, BS and DEL are redirected to the
        // filter field so the user can keep refining.
        if (handleTypingKey(e)) e.doit = false;
    }

    private boolean handleTreeKeyCommon(KeyEvent e) {
        if (e.keyCode == SWT.ESC) { close(); e.doit = false; return true; }
        if (isShortcut(e)) { invokeShortcut(); e.doit = false; return true; }
        if (handleNavKey(e)) return true;
        // Enter / Return activates the selected item and closes the popup.
        if (isEnterKey(e)) { activateSelected(); close(); e.doit = false; return true; }
        return false;
    }

    /**
     * Left and Right are handled only in the tree, where they collapse and expand nodes; the
     * anchor and filter paths handle Up and Down only.
     */
    private boolean handleNavKey(KeyEvent e) {
        if (e.keyCode == SWT.ARROW_DOWN) { moveSelection(1); e.doit = false; return true; }
        if (e.keyCode == SWT.ARROW_UP) { moveSelection(-1); e.doit = false; return true; }
        if (e.keyCode == SWT.ARROW_LEFT) { collapseOrParent(); e.doit = false; return true; }
        if (e.keyCode == SWT.ARROW_RIGHT) { expandOrFirstChild(); e.doit = false; return true; }
        return false;
    }

    /** Redirects printable keys / BS / DEL to the filter field. */
    private boolean handleTypingKey(KeyEvent e) {
        if (SwtUtils.isNullOrDisposed(filterText)) return false;
        // Keys held with Ctrl, Alt or Command are left alone so shortcuts keep working.
        if ((e.stateMask & (SWT.CTRL | SWT.ALT | SWT.COMMAND)) != 0) return false;
        if (e.keyCode == SWT.BS) {
            // Backspace on an empty filter closes the popup; otherwise focus moves to the field
            // and one character before the caret is deleted.
            if (filterText.getText().isEmpty()) { close(); return true; }
            filterText.setFocus();
            ConnectionManager.deleteBackward(filterText);
            return true;
        }
        if (e.keyCode == SWT.DEL) {
            filterText.setFocus();
            ConnectionManager.deleteForward(filterText);
            return true;
        }
        // Sends any character from space upward, except the DEL control character, into the filter
        // at the caret.
        if (e.character >= 0x20 && e.character != 0x7F) {
            filterText.setFocus();
            ConnectionManager.insertText(filterText, String.valueOf(e.character));
            return true;
        }
        return false;
    }

    /**
     * An expanded item with children collapses first; a collapsed item or a leaf selects its
     * parent, and a top-level item stays as it is.
     */
    private void collapseOrParent() {
        TreeItem[] sel = tree.getSelection();
        if (sel.length == 0) return;
        TreeItem item = sel[0];
        if (item.getExpanded() && item.getItemCount() > 0) {
            setItemExpanded(item, false);
            return;
        }
        TreeItem parent = item.getParentItem();
        if (parent != null) selectItem(parent);
    }

    /**
     * A leaf does nothing; a collapsed node expands, and a node that is already expanded selects
     * its first child.
     */
    private void expandOrFirstChild() {
        TreeItem[] sel = tree.getSelection();
        if (sel.length == 0) return;
        TreeItem item = sel[0];
        if (item.getItemCount() == 0) return;
        if (!item.getExpanded()) {
            // Expand first; a further press selects the first child.
            setItemExpanded(item, true);
            return;
        }
        if (item.getItems().length > 0) {
            selectItem(item.getItems()[0]);
        }
    }

    /**
     * Expands or collapses {@code item} through the TreeViewer when it
     * carries a {@link ContextNode}, so the viewer's tree listeners run.
     * Falls back to a plain {@link TreeItem#setExpanded(boolean)} otherwise.
     */
    private void setItemExpanded(TreeItem item, boolean expanded) {
        Object data;
        if (treeViewer != null && (data = item.getData()) instanceof ContextNode) {
            treeViewer.setExpandedState((ContextNode) data, expanded);
        } else {
            item.setExpanded(expanded);
        }
        // Refresh the menu state on the next tick, after the expansion has
        // been applied.
        Display.getDefault().asyncExec(treeNavigator::refreshExpansion);
    }

    /**
     * Ignores null nodes and group nodes without a target.
     */
    private void activate(ContextNode element) {
        if (element == null || !element.hasTarget()) return;
        FilterTarget t = element.getTarget();
        // onSelect is skipped only when the target does not currently pass the filter predicate
        // and the host's bypass check returns true.
        if (!host.getFilterPredicate().test(t) && host.getBypassCheck().getAsBoolean()) return;
        host.getOnSelect().accept(t);
    }

    private void measureItem(Event e) {
        // For example, a native height of 18 becomes 22 and a height of 28 stays 28.
        e.height = Math.max(e.height, ROW_HEIGHT);
    }

    /**
     * Paints the whole row width itself, in the selection colour or the tree background. It then
     * clears the SELECTED and HOT bits so the native highlight is not drawn over it.
     */
    private void paintItem(Event e) {
        GC gc = e.gc;
        boolean selected = (e.detail & SWT.SELECTED) != 0;
        Color old = gc.getBackground();
        gc.setBackground(selected
            ? ColorPalette.selectionColor()
            : tree.getBackground());
        gc.fillRectangle(0, e.y, tree.getClientArea().width, e.height);
        gc.setBackground(old);
        e.detail &= ~SWT.SELECTED;
        e.detail &= ~SWT.HOT;
    }

    // ─── Tree interaction ────────────────────────────────────────────────────

    private void refreshTree() {
        if (treeRefresher == null) return;
        treeRefresher.refresh();
    }

    /**
     * Syncs the menu state at once and again on the next tick, after the tree has applied the new
     * selection.
     */
    private void selectItem(TreeItem item) {
        if (SwtUtils.isNullOrDisposed(tree) || SwtUtils.isNullOrDisposed(item)) return;
        tree.setSelection(item);
        tree.showSelection();
        refreshTree();
        treeNavigator.syncSelection();
        Display.getDefault().asyncExec(treeNavigator::syncSelection);
        tree.setFocus();
    }

    /**
     * Returns the node only when it carries a target, so group rows yield null.
     */
    private static ContextNode asContextItem(TreeItem item) {
        if (item == null) return null;
        Object data = item.getData();
        if (!(data instanceof ContextNode)) return null;
        ContextNode ci = (ContextNode) data;
        return ci.hasTarget() ? ci : null;
    }

    private void resizeColumn(TreeColumn treeColumn) {
        if (SwtUtils.isNullOrDisposed(tree) || SwtUtils.isNullOrDisposed(treeColumn)) return;
        int w = tree.getClientArea().width;
        // Narrow client widths of 50 pixels or less keep the previous column width.
        if (w > 50) treeColumn.setWidth(w);
    }

    private void applyItems(java.util.List items) {
        if (SwtUtils.isNullOrDisposed(tree) || treeViewer == null) return;
        itemMap.clear();
        // Both values are captured before the tree is cleared, because clearing can move focus and
        // the first-load branch swaps the panes.
        boolean restoreFilterFocus = hasFilterFocus();
        boolean firstLoad = isLoadingShown();

        // First load: the loading spinner is still the active pane of the
        // body stack. Swap it for the tree and give the tree one tick to lay
        // out before any items are inserted, so no row is painted selected
        // by a repaint that races the selection.
        if (firstLoad) {
            showLoading(false);
            if (!SwtUtils.isNullOrDisposed(contentStack))
                contentStack.layout(true, true);
            if (!SwtUtils.isNullOrDisposed(treePane))
                treePane.layout(true, true);
            tree.layout(true, true);
            Display.getDefault().asyncExec(() -> refillTree(items, restoreFilterFocus));
            return;
        }

        // After the first load, every refresh rebuilds the tree synchronously.
        rebuildTree(items, restoreFilterFocus);
    }

    private boolean isLoadingShown() {
        return stackLayout != null && stackLayout.topControl == loadingPane;
    }

    /**
     * Replaces the tree contents synchronously and applies the selection.
     */
    private void rebuildTree(java.util.List items, boolean restoreFilterFocus) {
        // Redraw is off while items are swapped and is turned back on in finally, so a failed
        // rebuild cannot leave the tree frozen.
        tree.setRedraw(false);
        try {
            treeNavigator.clear();
            clearTree();
            // An empty or null list shows a single placeholder row with no data, which the key and
            // activation paths ignore.
            if (items == null || items.isEmpty()) {
                treeViewer.setInput(java.util.List.of());
                new TreeItem(tree, SWT.NONE).setText(0, "No matching tabs or collections");
            } else {
                treeViewer.setInput(items);
                expandMatching(tree.getItems());
                treeNavigator.refreshItems();
                // Selects the first row that has a target, not a group header.
                TreeItem selected = findSelection(tree.getItems(), null);
                if (selected != null) tree.setSelection(selected);
            }
        } finally {
            tree.setRedraw(true);
        }
        refreshTree();
        restoreFocus(restoreFilterFocus);
    }

    /**
     * Refills the tree without selecting anything; the selection is applied
     * on a later tick.
     */
    private void refillTree(java.util.List items, boolean restoreFilterFocus) {
        // Runs one tick after the first load, so the tree or viewer may have been disposed in
        // between.
        if (SwtUtils.isNullOrDisposed(tree) || treeViewer == null) return;
        tree.setRedraw(false);
        try {
            treeNavigator.clear();
            clearTree();
            if (items == null || items.isEmpty()) {
                treeViewer.setInput(java.util.List.of());
                new TreeItem(tree, SWT.NONE).setText(0, "No matching tabs or collections");
            } else {
                treeViewer.setInput(items);
                expandMatching(tree.getItems());
            }
        } finally {
            tree.setRedraw(true);
        }
        // Forces pending paints now, so the unselected tree is on screen before restoreSelection
        // runs on the next tick.
        tree.update();
        // Apply the selection one tick later, after the repopulated tree
        // has been painted.
        Display.getDefault().asyncExec(() -> restoreSelection(restoreFilterFocus));
    }

    /**
     * The second deferred step of the first load; it rebuilds the menu state and selects the first
     * targeted row.
     */
    private void restoreSelection(boolean restoreFilterFocus) {
        if (SwtUtils.isNullOrDisposed(tree) || treeViewer == null) return;
        tree.setRedraw(false);
        try {
            treeNavigator.refreshItems();
            TreeItem selected = findSelection(tree.getItems(), null);
            if (selected != null) tree.setSelection(selected);
        } finally {
            tree.setRedraw(true);
        }
        refreshTree();
        restoreFocus(restoreFilterFocus);
    }

    private void clearTree() {
        TreeItem[] old = tree.getItems();
        // Disposes only the top-level items; their children go with them.
        for (TreeItem ti : old) ti.dispose();
    }

    /**
     * Returns true when the filter text widget is the focused control. Used
     * to remember where the user typed so focus can be returned to the filter
     * after the tree is rebuilt.
     */
    private boolean hasFilterFocus() {
        if (SwtUtils.isNullOrDisposed(filterText)) return false;
        return filterText.getDisplay().getFocusControl() == filterText;
    }

    private void restoreFocus(boolean restoreFilterFocus) {
        // Does nothing while the popup is hidden, so a background update cannot pull focus.
        if (SwtUtils.isNullOrDisposed(shell) || !shell.isVisible()) return;
        if (restoreFilterFocus && !SwtUtils.isNullOrDisposed(filterText)) {
            filterText.setFocus();
            return;
        }

        if (!SwtUtils.isNullOrDisposed(tree)) {
            tree.forceFocus();
        }
    }

    /**
     * Expands a node one level when expandAllMatches is set or matchesFilter accepts it, and
     * recurses only into nodes it expanded; children of a rejected node stay collapsed.
     */
    private void expandMatching(TreeItem[] items) {
        for (TreeItem ti : items) {
            Object data = ti.getData();
            if (!(data instanceof ContextNode)) continue;
            ContextNode ci = (ContextNode) data;
            if (expandAllMatches || matchesFilter(ci)) {
                treeViewer.expandToLevel(ci, 1);
                expandMatching(ti.getItems());
            }
        }
    }

    /**
     * Walks the tree depth-first in display order, recording every targeted item in itemMap and
     * keeping the first one found. For example, with a group "Open tabs" holding tabs A and B, the
     * result is A.
     */
    private TreeItem findSelection(TreeItem[] items, TreeItem selection) {
        TreeItem current = selection;
        for (TreeItem ti : items) {
            current = mapItem(ti, current);
            current = findSelection(ti.getItems(), current);
        }
        return current;
    }

    private TreeItem mapItem(TreeItem item, TreeItem selection) {
        ContextNode ci = asContextItem(item);
        if (ci == null) return selection;

        itemMap.put(ci.getTarget(), item);
        // Once a selection is found it is kept, but later items are still recorded in the map.
        return selection == null ? item : selection;
    }

    /** True when any child has a target, or for the "Open tabs" and "Connections" groups. */
    private boolean matchesFilter(ContextNode ci) {
        // Only direct children are tested, not deeper descendants.
        if (ci.getChildren().stream().anyMatch(ContextNode::hasTarget)) {
            return true;
        }
        return "Open tabs".equals(ci.label()) || "Connections".equals(ci.label());
    }

    /**
     * Activates the selected row only when it holds a ContextNode with a target, then updates that
     * row's checkbox.
     */
    private void activateSelected() {
        if (SwtUtils.isNullOrDisposed(tree)) return;
        TreeItem[] sel = tree.getSelection();
        if (sel.length == 0) return;
        TreeItem ti = sel[0];
        Object data = ti.getData();
        if (!(data instanceof ContextNode)) return;
        ContextNode ci = (ContextNode) data;
        if (!ci.hasTarget()) return;
        activate(ci);
        updateCheckbox(ti, ci);
    }

    private void updateCheckbox(TreeItem ti, ContextNode ci) {
        Composite cb = SelectionState.findCheckbox(ti);
        if (cb == null) return;
        // The checkbox shows the predicate's result after activation, so it reflects whatever
        // onSelect changed; only the first Button child is updated.
        boolean checked = host.getFilterPredicate().test(ci.getTarget());
        for (Control c : cb.getChildren()) {
            if (c instanceof Button) {
                ((Button) c).setSelection(checked);
                break;
            }
        }
    }

    // ─── Selection helpers ───────────────────────────────────────────────────

    private void moveSelection(int delta) {
        // The index is clamped to the visible range. For example, with 5 visible rows and the last
        // one selected, Down stays on index 4; with no selection the index starts at 0, so Down
        // selects index 1.
        if (SwtUtils.isNullOrDisposed(tree)) return;
        java.util.List items = visibleItems();
        if (items.isEmpty()) return;
        int idx = indexOfSelection(items);
        idx = Math.max(0, Math.min(items.size() - 1, idx + delta));
        selectItem((TreeItem) items.get(idx));
    }

    /**
     * A selection that is not among the visible rows, such as one inside a collapsed node, is
     * treated as index 0.
     */
    private int indexOfSelection(java.util.List items) {
        TreeItem[] sel = tree.getSelection();
        if (sel.length == 0) return 0;
        TreeItem current = sel[0];
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == current) return i;
        }
        return 0;
    }

    private java.util.List visibleItems() {
        java.util.List items = new java.util.ArrayList();
        collectVisible(tree.getItems(), items);
        return items;
    }

    /**
     * Collects rows in on-screen order and descends only into expanded items, matching what the
     * user can see.
     */
    private static void collectVisible(TreeItem[] parent, java.util.List items) {
        for (TreeItem ti : parent) {
            items.add(ti);
            if (ti.getExpanded()) collectVisible(ti.getItems(), items);
        }
    }

    // ─── Status / layout ─────────────────────────────────────────────────────

    private String formatStatus(int firingCount) {
        return "Selected " + firingCount + " / " + totalCount;
    }

    /**
     * Places the popup just above the anchor and clamps it to the monitor. For example, with an
     * anchor at x 1800 on a 1920-wide monitor and width 380, x becomes 1540; with anchorY 900, y
     * becomes 900 - 360 - 6 = 534, clamped to the monitor's top and bottom.
     */
    private void position() {
        if (SwtUtils.isNullOrDisposed(shell) || SwtUtils.isNullOrDisposed(host.getAnchor())) return;
        Point size = host.getAnchor().getSize();
        Point location = host.getAnchor().toDisplay(0, 0);
        int width = Math.max(POPUP_MIN_WIDTH, size.x);
        int height = POPUP_HEIGHT;

        Rectangle bounds = getMonitorArea();
        int maxX = bounds.x + bounds.width - width;
        int x = Math.max(bounds.x, Math.min(maxX, location.x));

        int anchorY = anchorY(location.y);
        int maxY = bounds.y + bounds.height - height;
        int y = Math.max(bounds.y, Math.min(maxY, anchorY - height - 6));

        shell.setBounds(x, y, width, height);
    }

    /** Returns the absolute Y of the position anchor, falling back to {@code location.y} when unset/disposed. */
    private int anchorY(int locationY) {
        // The vertical anchor can be a separate control from the horizontal one; without a live
        // position control, the anchor's own top is used.
        Control c = host.getPositionControl();
        if (SwtUtils.isNullOrDisposed(c)) return locationY;
        return c.toDisplay(0, 0).y;
    }

    private Rectangle getMonitorArea() {
        // Uses the client area of the anchor's monitor, or of the primary monitor when none is
        // reported.
        Monitor monitor = host.getAnchor().getMonitor();
        if (monitor != null) return monitor.getClientArea();
        return host.getAnchor().getDisplay().getPrimaryMonitor().getClientArea();
    }

    /** Matches Ctrl or Cmd together with Enter (CR or LF). */
    private static boolean isModifiedEnter(KeyEvent e) {
        // Unlike isShortcut, Shift is not required, and any other modifiers are allowed as well.
        if ((e.stateMask & (SWT.CTRL | SWT.COMMAND)) == 0) return false;
        return e.keyCode == SWT.CR || e.keyCode == SWT.LF;
    }

}
