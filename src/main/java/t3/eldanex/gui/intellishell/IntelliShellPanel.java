/*
 * Builds the raw shell output tab: a toolbar row above a ShellOutputView, driven by the
 * ShellController through the ShellCallbacks methods. The toolbar holds a restart item, an
 * optional legacy-shell check item, a clear item and a pin toggle. Lifecycle callbacks reset
 * notices, tab title and output view in fixed orders, and results flow in through onResults into
 * appendResults. The hasShownResults flag is shared between the lifecycle callbacks, which reset
 * it, and appendResults, which uses it to mark the first batch. Notices go to the NoticeHost by
 * NoticeKind, and a "restart-shell" link in a notice restarts the shell.
 */
package t3.eldanex.gui.intellishell;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.eldanex.gui.intellishell.toggle.PinToggleBinder;
import t3.eldanex.gui.notices.NoticeKind;
import app.utils.AppRuntime;
import app.utils.Platform;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.keybinding.ShortcutAction;
import t3.utils.keybinding.ShortcutTable;
import t3.utils.keybinding.ShortcutUtils;
import t3.utils.shell.session.ShellResult;
import t3.utils.os.OsVersion;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;

class IntelliShellPanel extends ViewController implements ShellCallbacks {
	final ShellController shellController;
	final NoticeHost noticeHost;

	/**
	 * The display's system wait cursor; it belongs to the display, so this panel does not dispose
	 * it.
	 */
	private final Cursor waitCursor;
	/**
	 * The text widget's cursor as it was at construction, kept so restoreCursor can put it back.
	 */
	private final Cursor textCursor;
	private final ShellOutputView outputView;
	private ToolBar toolBar;
	private ToolItem restartItem;

    // holds pin/unpin toggle
    Runnable pinToggle;
	/**
	 * False until the first result batch after a start, stop or failed connect; appendResults
	 * passes its negation to the output view, so only that first batch is flagged.
	 */
	private boolean hasShownResults = false;

	IntelliShellPanel(Composite parent, ShellController shellController, NoticeHost noticeHost) {
		super(parent, SWT.NONE);
		this.shellController = shellController;
		this.noticeHost = noticeHost;


		// install bindings
		noticeHost.addLinkListener((Consumer<String>) this::onNoticeLink);

		// handle the key bindings on traversal events of the parent
		var keyBindings = createKeyBindings();
		// Key bindings are checked on traversal events of the notice host's parent; when the table
		// handles a key, doit is set to false so the default traversal for that key does not also
		// run.
		noticeHost.getParent().addTraverseListener(e -> {
			// Events already vetoed elsewhere (doit false) are not checked again, so one key press
			// never triggers a binding twice.
			if (e.doit && keyBindings.triggerKey(e.keyCode, e.stateMask)) {
				e.doit = false;
			}
		});

		// lay out children
		setLayout(GridLayoutBuilder.fillDefaults()
				.margins(0, 0)
				.build());
		// The toolbar row is created before the output view, and a grid layout places children in
		// creation order, so the toolbar sits above the output.
		createToolBar(this);
		outputView = createOutputView(this);

		// get default cursors
		textCursor = outputView.getSourceViewer().getTextWidget().getCursor();
		waitCursor = outputView.getDisplay().getSystemCursor(SWT.CURSOR_WAIT);

		// Starts with the same empty state the clear shortcut produces.
		resetOutputView();
	}

	private void createToolBar(Composite parent) {
		var row = new Composite(parent, SWT.NONE);
		row.setLayout(GridLayoutBuilder.create()
				.columns(3)
				.spacing(3, 3)
				.margins(5, 0)
				.region(0, 0, 2, 2)
				.build());
		row.setLayoutData(GridDataBuilder.create()
				.align(4, 4)
				.grab(true, false)
				.build());

		// create a toolbar
		toolBar = (ToolBar) WidgetFactory2.TOOLBAR.create(row);
		toolBar.setLayoutData(GridDataBuilder.create()
				.align(1, SWT.CENTER)
				.build());

		// add restart button
		restartItem = new ToolItem(toolBar, SWT.PUSH);
		restartItem.setText("Restart the MongoDB Shell");
		restartItem.setToolTipText("Restart the underlying MongoDB Shell process");
		restartItem.addSelectionListener(new RestartShellListener(this));
		restartItem.setImage(IconRegistry.get(IconKey.RestartMongoShell));

		// add separator
		SwtUtils.addSeparator(toolBar, 4);

		// legacy item
		if (!shellController.isCustomExecutable()) {
			// The legacy item is only created for a non-custom executable; otherwise legacyItem
			// stays null and both update methods below return early.
			addLegacyItem(toolBar);

			// add separator
			SwtUtils.addSeparator(toolBar, 4);
		}

		// clear item
		ToolItem clearItem = new ToolItem(toolBar, SWT.PUSH);
		clearItem.setImage(IconRegistry.get(IconKey.Broom));
		clearItem.setText("Clear raw shell output");
		// The tooltip is built from the clear-result shortcut action, the same action
		// createKeyBindings binds to resetOutputView.
		ShortcutUtils.applyTooltipAndRefresh(
				clearItem, "Clears the raw shell output tab",
				ShortcutAction.INTELLISHELL_CLEAR_RESULT_VIEW, "");
		clearItem.addSelectionListener(new ClearShellListener(noticeHost));

		// add trailing separator
		SwtUtils.addTrailingSeparator(toolBar);

		// pin toggle item
		ToolItem toggleItem = new ToolItem(toolBar, SWT.CHECK);
        toggleItem.setText("Pin new results");
        toggleItem.setToolTipText("Pin new result tabs by default");
		toggleItem.setImage(IconRegistry.get(IconKey.Pin));
		// The Runnable returned by the binder is kept in pinToggle and run once right away, before
		// the selection listener is attached.
		pinToggle = PinToggleBinder.bind(
				toggleItem, shellController::isPinnedByDefault);
		pinToggle.run();
        toggleItem.addSelectionListener(new PinToggleListener(this, toggleItem));
    }

    private void addLegacyItem(ToolBar toolBar) {
		// Created disabled with an explanatory tooltip; updateLegacyItem later enables it, while
		// updateLegacyTooltip keeps it disabled and rewrites the reason.
		legacyItem = new ToolItem(toolBar, SWT.CHECK);
        legacyItem.setText("Use legacy shell");
        legacyItem.setImage(IconRegistry.get(IconKey.UseLegacyShell));
		legacyItem.setEnabled(false);
		legacyItem.setToolTipText(
				"""
				Switching the MongoDB Shell is not available, since the \
				IntelliShell is using a custom executable.
				Please manually edit the "IntelliShell" settings on the global preferences \
				instead and restart the shell.""");
		legacyItem.addSelectionListener(new ShellRefreshHelperListener(this));
	}

	// holds the legacy shell option
	ToolItem legacyItem;
	/**
	 * Enables the item, sets its check state, and words the tooltip after that state: active names
	 * one shell as the switch target, inactive names the other.
	 */
	public void updateLegacyItem(boolean active) {
		if (legacyItem == null) {
			return;
		}
		legacyItem.setSelection(active);
		legacyItem.setEnabled(true);
		legacyItem.setToolTipText(
				String.format("Change to %s shell and restart the shell process in this tab",
						active ? "mongosh" : "mongo"));
	}

	/**
	 * Keeps the item disabled and picks the wording: globalSettings true blames a custom
	 * executable in the global settings and points to the global preferences, false blames the
	 * connection's custom configuration.
	 */
	public void updateLegacyTooltip(boolean globalSettings, boolean active) {
		if (legacyItem == null) {
			return;
		}
		legacyItem.setSelection(active);
		legacyItem.setEnabled(false);
		legacyItem.setToolTipText(
				String.format(
						"""
						Switching the MongoDB Shell is not available, since the \
						%s
						Please manually edit the "IntelliShell" settings on %s \
						instead and restart the shell.""",
						globalSettings ? "global settings use a custom executable. " :
								"connection uses a custom configuration.",
						globalSettings ? "the global preferences" :
								"your connection configuration"));
	}

	/**
	 * Returns the output view's result, which onResults reads as "some lines were truncated"; the
	 * second argument is true only for the first batch since the flag was last reset, and false
	 * for every later batch.
	 */
	private boolean appendResults(List results) {
		var touched = outputView.appendResults(
				results, !hasShownResults);
		hasShownResults = true;

		// if Big Sur, will force pane redraw
		if (OsVersion.BIGSUR.equals(Platform.get().getVersion()))
			outputView.redraw();

		return touched;
	}


	/**
	 * Redraw is switched off while the view is reset so the steps show as one repaint; the finally
	 * block turns it back on even if a reset step throws.
	 */
	private void clearOutput() {
		outputView.getSourceViewer().setRedraw(false);
		try {
			resetOutput();
		} finally {
			outputView.getSourceViewer().setRedraw(true);
		}
	}


	/**
	 * Leaves the view with no text and an empty result list.
	 */
	private void resetOutput() {
		outputView.clear();
		outputView.setText("");
		outputView.setResults(Collections.emptyList());
	}

	private ShellOutputView createOutputView(Composite parent) {
		var view = new ShellOutputView(parent, SWT.NONE);
		view.setLayoutData(GridDataBuilder.create()
				.align(4, 4)
				.grab(true, true)
				.build());
		view.setWordWrap(false);
		view.setShowLineNumbers(false);


		// add listener to the context menu of the output view
		Menu viewMenu = view.getContextMenu();
		viewMenu.addMenuListener(new OutputMenuListener(this, viewMenu));

		return view;
	}

	/**
	 * Two bindings: ESC cancels the TaskMonitor that ShellStartTask stores on the controller,
	 * whose cancel action marks the start cancelled and reports a CancelledException; the
	 * clear-result shortcut resets the output view.
	 */
	private ShortcutTable createKeyBindings() {
		var table = new ShortcutTable();
		table.bindKey(SWT.ESC)
				.withHandler(() -> {
					// The monitor is null until a ShellStartTask has been created, so ESC does
					// nothing before then.
					if (shellController.monitor != null) {
						shellController.monitor.cancel();
					}
				});
		table.bindAction(ShortcutAction.INTELLISHELL_CLEAR_RESULT_VIEW)
				.withHandler(this::resetOutputView);
		return table;
	}
	/**
	 * Skips the call once the item is disposed, so late callbacks after teardown do not touch a
	 * dead widget.
	 */
	public void setRestartEnabled(boolean enabled) {
		if (!SwtUtils.isDisposed(restartItem)) {
			restartItem.setEnabled(enabled);
		}
	}

    /**
     * The notice helpers below all delegate to the NoticeHost, keyed by NoticeKind.
     */
    private void hideNotice(NoticeKind noticeKind) {
		noticeHost.hideNotice(noticeKind);
	}

	private boolean isNoticeShown(NoticeKind noticeKind) {
		return noticeHost.isNoticeShown(noticeKind);
	}

	private void showNotice(NoticeKind kind, String message, boolean autoDismiss) {
		noticeHost.showNotice(kind, message, autoDismiss);
	}

	/**
	 * Only the "restart-shell" link value is handled; any other value is ignored.
	 */
	private void onNoticeLink(String url) {
		if ("restart-shell".equals(url)) {
			// restart shell
			resetNotices();
			// Notices are hidden before the restart so a stale terminated or interrupt notice does
			// not stay visible while the new shell starts.
			shellController.restart();
		}
	}

	private void showTruncatedNotice() {
		// Not auto-dismissed; onResults only shows it when it is not already up, and start or
		// terminate hides it.
		showNotice(NoticeKind.SHELL_LINES_TRUNCATED,
				"Some output lines with more than 64000 characters have been truncated in the text output." , false);
	}

	private void hideTruncatedNotice() {
		hideNotice(NoticeKind.SHELL_LINES_TRUNCATED);
	}

	private boolean isTruncatedNoticeShown() {
		return isNoticeShown(NoticeKind.SHELL_LINES_TRUNCATED);
	}

	private void hideFrozenNotice() {
		hideNotice(NoticeKind.SHELL_PROCESS_SEEMS_FROZEN);
	}

	private boolean isFrozenNoticeShown() {
		return isNoticeShown(NoticeKind.SHELL_PROCESS_SEEMS_FROZEN);
	}

	private void showTerminatedNotice() {
		// The link in this notice is the one onNoticeLink turns into a restart.
		showNotice(NoticeKind.SHELL_PROCESS_HAS_TERMINATED,
				"The MongoDB Shell has terminated. " +
						"<a href=\"app-action://restart-shell\">Click here</a> to restart it.", false);
	}

	private void hideTerminatedNotice() {
		hideNotice(NoticeKind.SHELL_PROCESS_HAS_TERMINATED);
	}

	private void showInterruptNotice() {
		showNotice(NoticeKind.SHELL_INTERRUPT_REQUESTED,
				"<a href=\"app-action://restart-shell\">Click here</a> to restart the shell.", false);
	}

	private boolean isInterruptNoticeShown() {
		return isNoticeShown(NoticeKind.SHELL_INTERRUPT_REQUESTED);
	}

	private void hideInterruptNotice() {
		hideNotice(NoticeKind.SHELL_INTERRUPT_REQUESTED);
	}

	private void hideSshReplicaNotice() {
		hideNotice(NoticeKind.SHELL_CONNECTED_TO_REPLICA_SET_VIA_SSH);
	}

	/**
	 * Covers frozen, terminated, interrupt and SSH replica notices; the truncated notice is left
	 * alone and is hidden separately by onShellStarted and onShellTerminated.
	 */
	private void resetNotices() {
		hideFrozenNotice();
		hideTerminatedNotice();
		hideInterruptNotice();
		hideSshReplicaNotice();
	}

	/**
	 * Shortcut lines use each action's first key combination, so the banner follows the current
	 * key bindings.
	 */
	private String buildWelcomeText() {
		//noinspection StringBufferReplaceableByString
        return new StringBuilder()
				.append("// ============================ INTELLISHELL ================================\n")
				.append("// Commands and scripts will be run on your configured MongoDB Shell.\n")
				.append("// All executed commands and scripts share one shell environment, including\n")
				.append("// declared functions and variables, until the shell is restarted.\n")
				.append("// \n")
				.append("// On top, IntelliShell adds some powerful tools to the regular shell:\n")
				.append(String.format("//   - %s runs the entire script\n",
						ShortcutAction.INTELLISHELL_RUN_SCRIPT.formatFirstKeyCombination()))
				.append(String.format("//   - %s runs the statement at the current cursor position\n",
						ShortcutAction.INTELLISHELL_RUN_STATEMENT_AT_CURSOR.formatFirstKeyCombination()))
				.append(String.format("//   - %s runs the current selection\n",
						ShortcutAction.INTELLISHELL_RUN_SELECTION.formatFirstKeyCombination()))
				.append(String.format("//   - %s run the current selection, or the entire script\n" +
								"//     if nothing is selected\n",
						ShortcutAction.INTELLISHELL_RUN_SELECTION_OR_SCRIPT.formatFirstKeyCombination()))
				.append(String.format("//   - %s runs the current selection, or the statement at the\n" +
								"//     current cursor position if nothing is selected\n",
						ShortcutAction.INTELLISHELL_RUN_SELECTION_OR_STATEMENT_AT_CURSOR.formatFirstKeyCombination()))
				.append("//   - ESC offers you to restart the shell should you want to cancel the\n" +
						"//     execution of the current command or script\n")
				.append("//   - \"cls\" clears the raw shell output tab\n")
				.append("//   - Run Shell Queries via ").append(AppRuntime.getDisplayName()).append(" for full access to query results\n")
				.append("// --------------------------------------------------------------------------\n")
				.toString();
	}


	/**
	 * Writes the banner into its own "welcome" section of the output view.
	 */
	private void showWelcome() {
		// show welcome text
		var output = getOutputView();
		if (output == null) return;
		var welcome = buildWelcomeText();
		output.beginSection("welcome");
		output.appendText(welcome, false);
	}

	/**
	 * Opens an "output" section, then writes a newline before the result text; onShellStarted
	 * calls it with the controller's pending result.
	 */
	private void appendResult(ShellResult result) {
		var output = getOutputView();
		if (output == null) return;
		output.beginSection("output");
		output.appendRaw("\n");
		output.appendText(result.getText(), false);
	}

	// restore the text cursor
	private void restoreCursor() {
		outputView.getSourceViewer().getTextWidget().setCursor(textCursor);
	}

	// sets the IntelliShell tab title
	private void setTabTitle(String title) {
		// If no CTabItem holds this panel, the title is left unchanged; the tab folder is laid out
		// again because a new title changes the tab widths.
		CTabItem tabItem = SwtUtils.findTabItem(this);
		if (tabItem != null) {
			tabItem.setText(title);
			tabItem.getParent().layout(true, true);
		}
	}

	private void showRunningTitle() {
		setTabTitle("Raw shell output - Running");
	}

	private void showIdleTitle() {
		setTabTitle("Raw shell output");
	}

    ///
    /// ShellCallbacks impl
    ///

	@Override
	public void resetOutputView() {
		clearOutput();
	}

	@Override
	public void resetNoticesOnRestart() {
        resetNotices();
    }

	/**
	 * Start order matters: idle title, all notices including truncation hidden, output cleared,
	 * first-batch flag reset, then welcome text and pending result, so the banner always opens a
	 * fresh view.
	 */
	@Override
	public void onShellStarted() {
        // reset title
        showIdleTitle();

		// hide notices
		resetNotices();
        hideTruncatedNotice();

		// reset output view
		clearOutput();
		// Reset after clearOutput so the next result batch counts as the first again.
		hasShownResults = false;

		// show welcome
		showWelcome();

		// append pending result, if any
		appendResult(shellController.getPendingResult());
	}

    @Override
    public void showSshReplicaWarning() {
		// Direct connections skip the warning, since the notice itself says the affected read
		// preference features work with direct connections.
		if (shellController != null &&
				shellController.isDirectConnection()) {
			// skip when using a direct connection
			return;
		}
        // The only notice in this panel that is auto-dismissed.
        showNotice(NoticeKind.SHELL_CONNECTED_TO_REPLICA_SET_VIA_SSH,
				"Connections to replica sets using SSH tunnelling are not fully supported " +
				"by the MongoDB Shell. Some of the replica set features like \"read preference\" " +
				"and \"read preference tag sets\" are only available with direct connections.",
				true);
	}

	@Override
	public void onShellConnectFailed() {
		// Reset before the early return, so the flag is cleared even when no notice is shown.
		hasShownResults = false;

		// ignore if the shell is starting or a restart is pending
		if (shellController.isStarting() ||
				shellController.isRestartPending()) {
			return;
		}

		// we failed to connect, thus show a permanent notice to restart
		showTerminatedNotice();
	}

	/**
	 * Notices are hidden and the controller is marked terminated before the title returns to idle.
	 */
	@Override
	public void onShellTerminated() {
		// hide notices
		resetNotices();
		hideTruncatedNotice();
		shellController.markTerminated();

		showIdleTitle();
	}

	/**
	 * Marks the controller stopped, restores the idle title and resets the first-batch flag;
	 * notices are only hidden if the controller still reports running afterwards.
	 */
	@Override
	public void onShellStopped() {
        shellController.markStopped();

        // reset tab title
        showIdleTitle();
        hasShownResults = false;

        if (!shellController.isRunning()) {
            return;
        }

        resetNotices();
    }

	/**
	 * A null batch is ignored. Arriving results hide the frozen notice, and the truncated notice
	 * is shown at most once until it is hidden again.
	 */
	@Override
	public void onResults(List results) {
		// ignore null results
		if (results == null) {
			return;
		}

		if (isFrozenNoticeShown()) {
			hideFrozenNotice();
		}

		// a new set of results has been returned, append them to the view
		var truncated = appendResults(results);

		if (truncated) {
			// if there are results which have been truncated, show an alert message
			if (!isTruncatedNoticeShown()) {
				showTruncatedNotice();
			}
		}
	}

	@Override
	public ShellOutputView getOutputView() {
		return outputView;
	}
}
