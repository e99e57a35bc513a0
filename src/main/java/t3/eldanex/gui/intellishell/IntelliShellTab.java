/*
 * Builds an IntelliShell tab around a ShellController: a tool bar row, a notice area and a status
 * line, then a vertical sash with the script editor above a tab folder of outputs. Runs from the
 * editor or the tool bar go through run, which records the script in HISTORY and hands it to the
 * controller. afterRun then updates the database field and opens a result tab when the last
 * statement is a find or aggregate that returns a cursor. The controller reports shell state
 * through the package methods, which may run off the UI thread and reach widgets only through
 * inUi. A daemon timer polls refreshPanel every two seconds to warn about a command running over a
 * minute, and disposing the tab cancels the timer and disposes the controller.
 */
package t3.eldanex.gui.intellishell;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.eldanex.gui.AppWindow;
import app.utils.Feature;
import app.utils.ViewOptions;
import app.utils.connman.Connection;
import app.utils.docsview.DocsViewConfig;
import t3.eldanex.gui.bookmark.FolderView;
import t3.eldanex.gui.bookmark.QueryTabEditor;
import t3.eldanex.gui.bookmark.SourceKind;
import t3.eldanex.gui.query.QueryStore;
import t3.eldanex.gui.query.QueryTarget;
import t3.utils.bookmarks.HistoryAction;
import t3.utils.bookmarks.QueryHistoryDialog;
import t3.utils.bookmarks.QueryTabType;
import t3.utils.bookmarks.TabKind;
import t3.eldanex.gui.notices.NoticeKind;
import t3.eldanex.mongodb.contentassist.AsyncCompletionProcessor;
import t3.eldanex.mongodb.contentassist.CompletionProcessorBase;
import t3.utils.common.ViewContext;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.shell.session.ShellResult;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.DocumentTab;

/**
 * An IntelliShell tab: a script editor above the output of a MongoDB Shell session on a connection
 * and database. Scripts, selections or the statement at the caret are run in the shell; the raw
 * shell output tab shows what the shell printed, and find and aggregate queries also get a result
 * tab listing their documents (with Refresh). Notices above the output report a terminated or
 * frozen shell with a link to restart it.
 */
public class IntelliShellTab extends DocumentTab implements NoticeHost, HelpHost, Refreshable, PanelRefresher, QueryTabEditor {

    /**
     * Matches a statement that starts with db and ends in a call after .find or .aggregate, e.g.
     * "db.users.find({a: 1})" or "db.o.aggregate([]);". It also matches "db.users.find().count()",
     * because the last parenthesised part may hold anything, so NOT_A_CURSOR is checked as well.
     */
    private static final Pattern QUERY = Pattern.compile("^\\s*db\\b[\\s\\S]*\\.(find|aggregate)\\s*\\([\\s\\S]*\\)\\s*;?\\s*$");
    /**
     * Finds one of these calls at the very end of the statement, so "db.users.find().count()" or
     * "db.a.find().toArray();" open no result tab.
     */
    private static final Pattern NOT_A_CURSOR = Pattern.compile("\\.(count|itcount|size|explain|forEach|toArray|next|hasNext|map)\\s*\\([^)]*\\)\\s*;?\\s*$");
    /**
     * One minute: refreshPanel shows the frozen-shell notice once a command has run longer than
     * this.
     */
    private static final long FROZEN_AFTER_MILLIS = 60_000;

    /** The scripts run in IntelliShell tabs, kept between sessions. */
    static final QueryStore HISTORY = new QueryStore("script", SourceKind.SCRIPT.getTypeId());

    private final ShellController controller;
    private final Composite noticeArea;
    /**
     * Holds at most one notice composite per kind; showNotice replaces an entry and hideNotice
     * removes it.
     */
    private final Map<NoticeKind, Composite> notices = new EnumMap<>(NoticeKind.class);
    /**
     * Copy-on-write, so listeners can be added while a link click is iterating over them.
     */
    private final List<Consumer<String>> linkListeners = new CopyOnWriteArrayList<>();
    private final Label statusLabel;
    private final EditorHost editor;
    private final CTabFolder results;
    private final IntelliShellPanel outputPanel;
    private final HoverCanvas databaseField;
    private final ToolItem runItem;
    private final ToolItem stopItem;
    /**
     * scripts and scriptTexts are parallel lists, where the text at index i belongs to the script
     * at index i; loadScript is the only place that appends to them.
     */
    private final List<t3.eldanex.gui.intellishell.ScriptType> scripts = new ArrayList<>();
    private final List<String> scriptTexts = new ArrayList<>();
    /**
     * Runs on a daemon thread, so the timer never keeps the program running, and it is cancelled
     * when the tab is disposed.
     */
    private final Timer timer = new Timer("IntelliShellRefresh", true);
    /**
     * The newest result tab, which the next result replaces unless results are pinned.
     */
    private CTabItem lastResultItem;
    /**
     * Only ever grows, so result titles stay distinct even after tabs are closed, e.g. "Result 3"
     * after two earlier results.
     */
    private int resultCount;
    /**
     * Volatile because the shell-state methods below may run on any thread.
     */
    private volatile boolean loadingHidden = true;
    /**
     * The start of the running command in epoch milliseconds, or 0 when nothing runs; showRunning
     * and clearRunning write it, and the timer's thread reads it.
     */
    private volatile long runningSince;

    public IntelliShellTab(Composite parent, Connection connection, String database) {
        super(parent, SWT.NONE, connection);
        // Created first, because the tool bar listeners, the database field and the panels below
        // all take the controller.
        controller = new ShellController(this, connection, database);
        setLayout(GridLayoutBuilder.builder().numColumns(1).margins(0, 0).spacing(0, 2).build());

        // tool bar row: run, run statement, stop, scripts, history, database, help
        Composite row = new Composite(this, SWT.NONE);
        // Five columns, one each for the tool bar, the saved queries panel, the database field,
        // the help bar and the snippets link.
        row.setLayout(GridLayoutBuilder.builder().numColumns(5).equalWidth(false).margins(5, 2).spacing(8, 0).build());
        row.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        ToolBar toolBar = new ToolBar(row, SWT.FLAT | SWT.RIGHT);
        runItem = new ToolItem(toolBar, SWT.PUSH);
        runItem.setText("Run");
        runItem.setImage(IconRegistry.get(IconKey.Run));
        runItem.setToolTipText("Run the selection, or the entire script when nothing is selected (Ctrl+Shift+Enter)");
        runItem.addListener(SWT.Selection, e -> runSelectionOrScript());
        ToolItem runStatement = new ToolItem(toolBar, SWT.PUSH);
        runStatement.setText("Run statement");
        runStatement.setToolTipText("Run the selection, or the statement at the caret (Ctrl+Enter)");
        runStatement.addListener(SWT.Selection, e -> runSelectionOrStatement());
        ContextItem session = new ContextItem(controller);
        stopItem = new ToolItem(toolBar, SWT.PUSH);
        stopItem.setText("Stop");
        stopItem.setImage(IconRegistry.get(IconKey.Cancel));
        stopItem.setToolTipText("Stop the running command");
        // Enabled only while a command runs; showRunning and clearRunning toggle it.
        stopItem.setEnabled(false);
        stopItem.addSelectionListener(new StopExecutionListener(session));
        ToolItem clearHistory = new ToolItem(toolBar, SWT.PUSH);
        clearHistory.setText("Clear history");
        clearHistory.setToolTipText("Forget the scripts run in this session");
        clearHistory.addSelectionListener(new ClearHistoryListener(session));

        new SavedQueriesPanel(row, this);

        // Applying a name runs "use <name>" in the shell, and afterRun then shows the database
        // that the controller reports.
        databaseField = new HoverCanvas(row, database, name -> controller.run("use " + name, this::afterRun));

        ToolBar helpBar = new ToolBar(row, SWT.FLAT | SWT.RIGHT);
        ToolItem refreshItem = new ToolItem(helpBar, SWT.PUSH);
        refreshItem.setImage(IconRegistry.get(IconKey.Refresh));
        refreshItem.setToolTipText("Read database and collection names for completion again");
        refreshItem.addSelectionListener(new RefreshSelectionListener(this));
        ToolItem help = new ToolItem(helpBar, SWT.PUSH);
        help.setText("Help");
        help.addSelectionListener(new ShowHelpListener(this));

        Link snippets = new Link(row, SWT.NONE);
        // The hrefs are shell commands, and the link's selection listener is added further down,
        // once the editor exists.
        snippets.setText("Insert: <a href=\"db.getCollectionNames()\">collection names</a>, "
                + "<a href=\"show dbs\">databases</a>, <a href=\"db.stats()\">database stats</a>");

        noticeArea = new Composite(this, SWT.NONE);
        noticeArea.setLayout(GridLayoutBuilder.builder().numColumns(1).margins(5, 0).spacing(0, 2).build());
        // Excluded from the layout while hidden, so it takes no space until a notice appears.
        noticeArea.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.CENTER).grab(true, false).exclude(true).build());
        noticeArea.setVisible(false);

        statusLabel = new Label(this, SWT.NONE);
        statusLabel.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.CENTER).grab(true, false).build());

        SashForm sash = new SashForm(this, SWT.VERTICAL);
        sash.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        editor = new EditorHost(sash);
        editor.getTextWidget().addListener(SWT.KeyDown, e -> {
            // MOD1+Enter runs the statement at the caret, and with Shift also held it runs the
            // whole script.
            if ((e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) && (e.stateMask & SWT.MOD1) != 0) {
                e.doit = false;
                if ((e.stateMask & SWT.SHIFT) != 0) {
                    runSelectionOrScript();
                } else {
                    runSelectionOrStatement();
                }
            }
        });
        // Sets doit to false for the same keys, which keeps StyledText from also inserting a line
        // break when the KeyDown listener runs the script.
        editor.getTextWidget().addVerifyKeyListener(e -> {
            if ((e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) && (e.stateMask & SWT.MOD1) != 0) {
                e.doit = false;
            }
        });
        // Added only here, because the editor had to exist first.
        snippets.addSelectionListener(new PasteListener(editor));
        results = new CTabFolder(sash, SWT.BORDER | SWT.BOTTOM);
        CTabItem outputItem = new CTabItem(results, SWT.NONE);
        outputItem.setText("Raw shell output");
        outputPanel = new IntelliShellPanel(results, controller, this);
        outputItem.setControl(outputPanel);
        results.setSelection(outputItem);
        // Set before start is called at the end of the constructor, so the controller's callbacks
        // reach the output panel from the first one.
        controller.callbacks = outputPanel;
        // The editor gets two fifths of the height and the outputs three fifths.
        sash.setWeights(2, 3);

        if (controller.canSwitchShell()) {
            outputPanel.updateLegacyItem(controller.isLegacyMode());
        } else {
            outputPanel.updateLegacyTooltip(!controller.usesConnectionSettings(), controller.isLegacyMode());
        }

        // First runs after 2 s and then every 2 s, each time calling refreshPanel on the timer's
        // thread.
        timer.schedule(new RefreshTimerTask(this), 2000, 2000);
        addDisposeListener(e -> {
            timer.cancel();
            controller.dispose();
        });
        // Started last, after every widget and listener exists.
        controller.start(false);
    }

    // ------------------------------------------------------------------ running

    private void runSelectionOrScript() {
        String selection = editor.getSelectedText();
        // getSelectedText returns "" when nothing is selected, so a blank selection falls back to
        // the whole script.
        run(selection.isBlank() ? editor.getText() : selection);
    }

    private void runSelectionOrStatement() {
        String selection = editor.getSelectedText();
        run(selection.isBlank() ? editor.getStatementAtCaret() : selection);
    }

    /** Runs the script in the tab's shell. */
    public void run(String script) {
        // Blank scripts are dropped before they reach the history or the shell.
        if (script == null || script.isBlank()) {
            return;
        }
        // Recorded before running, so a script that fails is kept in the history too.
        HISTORY.add(new ScriptType(script, java.time.Instant.now()));
        controller.run(script, this::afterRun);
    }

    /** The script saved through the "Save script" dialog, with the tab's database as its target. */
    @Override
    public boolean saveQueryWithFeature(HistoryAction action) {
        // The saved entry carries the tab's connection and the controller's current database,
        // which a "use" may have changed since the tab opened.
        return FolderView.saveBookmark(getShell(), new ScriptType(getScript(), java.time.Instant.now()), false, action,
                QueryTabType.INTELLI_SHELL, null, new QueryTarget(getConnectionId(), controller.getDatabase(), null));
    }

    @Override
    public QueryHistoryDialog createQueryDialog(TabKind kind) {
        // Choosing an entry in the dialog replaces the editor's text with that query.
        return QueryTabEditor.createQueryDialog(getShell(), QueryTabType.INTELLI_SHELL, kind, HISTORY,
                query -> setScript(query.getQueryText()));
    }

    private void afterRun(ShellResult result) {
        // The shell can answer after the tab was closed; no widget is touched then.
        if (isDisposed()) {
            return;
        }
        databaseField.showName(controller.getDatabase());
        String statement = lastStatement(result.getCommand());
        // Only a successful run whose last statement reads as a cursor query opens a result tab:
        // "db.a.find()" does, while "db.a.find().count()" or a failed run do not.
        if (result.getStatus() != null && result.getStatus().isSuccess() && statement != null
                && QUERY.matcher(statement).matches() && !NOT_A_CURSOR.matcher(statement).find()) {
            openResultTab(statement);
        }
    }

    private static String lastStatement(String script) {
        if (script == null) {
            return null;
        }
        // Splits on a semicolon that ends a line or on a blank line, so "use x;\ndb.a.find()"
        // gives "use x" and "db.a.find()" and the last part is the find; a single line such as
        // "use x; db.a.find()" stays one part.
        String[] parts = script.trim().split(";\\s*\\n|\\n\\s*\\n");
        String last = parts[parts.length - 1].trim();
        // An empty script splits into one empty part, so the result is null.
        return last.isEmpty() ? null : last;
    }

    private void openResultTab(String query) {
        // Unless results are pinned by default, the previous result tab and its control are
        // disposed, so only the newest result tab stays open.
        if (!controller.isPinnedByDefault() && lastResultItem != null && !lastResultItem.isDisposed()) {
            Control old = lastResultItem.getControl();
            lastResultItem.dispose();
            if (old != null) {
                old.dispose();
            }
        }
        resultCount++;
        CTabItem item = new CTabItem(results, SWT.CLOSE);
        String title = "Result " + resultCount;
        item.setText(title);
        item.setToolTipText(query);
        DocumentsViewHelper helper = new DocumentsViewHelper(controller, query);
        // The panel's context takes the controller's current database, e.g. the one a preceding
        // "use" in the same script switched to.
        ShellRefreshPanel panel = new ShellRefreshPanel(helper, results, new DocsViewConfig(true),
                new ViewContext(title, controller.getDatabase(), query), controller.getConnection(), new ViewOptions(),
                Feature.INTELLISHELL, AppWindow.getInstance());
        item.setControl(panel);
        // Closing the tab with its close button disposes the item, and this listener then disposes
        // the panel as well.
        item.addDisposeListener(e -> {
            if (!panel.isDisposed()) {
                panel.dispose();
            }
        });
        results.setSelection(item);
        lastResultItem = item;
    }

    // ------------------------------------------------------------------ editor

    /** Puts the script into the editor. */
    public void setScript(String text) {
        editor.setText(text);
        editor.setFocus();
    }

    public String getScript() {
        return editor.getText();
    }

    /** Keeps a saved script in the tab, so that "t3run &lt;name&gt;" runs it. */
    public void loadScript(t3.eldanex.gui.intellishell.ScriptType script, String text) {
        // Both lists grow together, so an index found in scripts is also valid in scriptTexts.
        scripts.add(script);
        scriptTexts.add(text);
        setScript(text);
    }

    /** The scripts loaded in the tab. */
    public List<t3.eldanex.gui.intellishell.ScriptType> getScripts() {
        // Returns an unmodifiable copy, so callers cannot change the tab's list.
        return List.copyOf(scripts);
    }

    List<String> getScriptNames() {
        List<String> names = new ArrayList<>();
        for (t3.eldanex.gui.intellishell.ScriptType s : scripts) {
            names.add(s.getDisplayName());
        }
        return names;
    }

    /** The text of the loaded script of the name, or null. */
    String findScript(String name) {
        // When two scripts share a display name, the first one loaded wins.
        for (int i = 0; i < scripts.size(); i++) {
            if (scripts.get(i).getDisplayName().equals(name)) {
                return scriptTexts.get(i);
            }
        }
        return null;
    }

    List<String> getHistory() {
        return controller.getHistory();
    }

    // ------------------------------------------------------------------ shell state (any thread)

    void showLoading(boolean silent) {
        // A silent start hides the loading status; finishLoading ignores its flag and always hides
        // it.
        loadingHidden = silent;
        if (!silent) {
            showStatus("Starting the MongoDB Shell ...");
        }
    }

    void finishLoading(boolean silent) {
        hideLoading();
    }

    void hideLoading() {
        loadingHidden = true;
        showStatus("");
    }

    boolean isLoadingHidden() {
        return loadingHidden;
    }

    void showTypeScriptLoading() {
        showStatus("Loading code completion ...");
    }

    void hideTypeScriptLoading() {
        showStatus("");
    }

    void showSshReplicaWarning() {
        inUi(outputPanel::showSshReplicaWarning);
    }

    void onShellConnectFailed() {
        inUi(outputPanel::onShellConnectFailed);
    }

    void showRunning() {
        // Set before the UI work is posted, so the timer sees the start at once.
        runningSince = System.currentTimeMillis();
        inUi(() -> {
            stopItem.setEnabled(true);
            statusLabel.setText("Running ...");
        });
    }

    void clearRunning() {
        // Reset before the UI update, so the timer stops counting even before that update runs.
        runningSince = 0;
        inUi(() -> {
            stopItem.setEnabled(false);
            // Keeps the startup message while the shell is still starting.
            if (!"Starting the MongoDB Shell ...".equals(statusLabel.getText())) {
                statusLabel.setText("");
            }
            // A finished command also removes the frozen-shell notice.
            hideNotice(NoticeKind.SHELL_PROCESS_SEEMS_FROZEN);
        });
    }

    void showIdleTitle() {
        inUi(() -> {
            CTabItem item = SwtUtils.findTabItem(outputPanel);
            if (item != null) {
                item.setText("Raw shell output");
            }
        });
    }

    /** The shell is ready: completion is installed and the database shown. */
    void onShellReady() {
        inUi(() -> {
            databaseField.showName(controller.getDatabase());
            // Completion is installed only when the controller has both the provider and the shell
            // completion; otherwise the editor stays without completion.
            if (controller.completionProvider != null && controller.shellCompletion != null) {
                editor.setCompletionProcessor(new AsyncCompletionProcessor(
                        new CompletionProcessorBase(controller.shellCompletion, controller.completionProvider), true));
            }
            editor.setFocus();
        });
    }

    void onShellFailed(String message) {
        showStatus("The MongoDB Shell could not be started: " + message);
    }

    private void showStatus(String text) {
        inUi(() -> {
            // Only the first line of a message is shown, e.g. of a multi-line start error, and
            // null clears the label.
            statusLabel.setText(text == null ? "" : text.lines().findFirst().orElse(""));
            // Lays the tab out again, since the label's text length changed.
            layout(true, true);
        });
    }

    private void inUi(Runnable action) {
        // Checked before posting and again when the action runs, because the tab can be disposed
        // in between.
        if (isDisposed()) {
            return;
        }
        SwtUtils.runInUi(this, () -> {
            if (!isDisposed()) {
                action.run();
            }
        });
    }

    // ------------------------------------------------------------------ notices

    @Override
    public void addLinkListener(Consumer<String> listener) {
        linkListeners.add(listener);
    }

    @Override
    public void showNotice(NoticeKind kind, String message, boolean autoDismiss) {
        // An older notice of the same kind is removed first, so each kind is shown at most once.
        hideNotice(kind);
        Composite notice = new Composite(noticeArea, SWT.BORDER);
        notice.setLayout(GridLayoutBuilder.builder().numColumns(2).equalWidth(false).margins(4, 2).build());
        notice.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        notice.setBackground(getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
        Link text = new Link(notice, SWT.WRAP);
        text.setText(message);
        text.setBackground(notice.getBackground());
        text.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.CENTER).grab(true, false).widthHint(400, -1).build());
        text.addListener(SWT.Selection, e -> {
            String href = e.text == null ? "" : e.text;
            String action = href.startsWith("app-action://") ? href.substring("app-action://".length()) : href;
            linkListeners.forEach(l -> l.accept(action));
        });
        ToolBar close = new ToolBar(notice, SWT.FLAT);
        ToolItem closeItem = new ToolItem(close, SWT.PUSH);
        closeItem.setImage(IconRegistry.get(IconKey.ClosePanel));
        closeItem.setToolTipText("Hide this notice");
        closeItem.addListener(SWT.Selection, e -> hideNotice(kind));
        notices.put(kind, notice);
        updateNoticeArea();
        if (autoDismiss) {
            // Hides the notice after 15 s, but only if the notice of that kind is still this one,
            // so a replacement shown in the meantime stays.
            getDisplay().timerExec(15_000, () -> {
                if (!isDisposed() && notices.get(kind) == notice) {
                    hideNotice(kind);
                }
            });
        }
    }

    @Override
    public void hideNotice(NoticeKind kind) {
        // For a kind that is not shown, nothing is disposed and only the notice area is laid out
        // again.
        Composite notice = notices.remove(kind);
        if (notice != null && !notice.isDisposed()) {
            notice.dispose();
        }
        updateNoticeArea();
    }

    @Override
    public boolean isNoticeShown(NoticeKind kind) {
        Composite notice = notices.get(kind);
        return notice != null && !notice.isDisposed();
    }

    private void updateNoticeArea() {
        if (noticeArea.isDisposed()) {
            return;
        }
        boolean any = !notices.isEmpty();
        // Visibility and the layout's exclude flag change together, so a hidden area leaves no
        // gap.
        noticeArea.setVisible(any);
        ((org.eclipse.swt.layout.GridData) noticeArea.getLayoutData()).exclude = !any;
        layout(true, true);
    }

    @Override
    public void clearShell() {
        outputPanel.resetOutputView();
    }

    // ------------------------------------------------------------------ help, refresh, timer

    @Override
    public void showHelp() {
        MessageDialog.openInformation(getShell(), "IntelliShell",
                """
                Type MongoDB Shell commands and scripts in the editor and run them:
                  Ctrl+Enter runs the selection, or the statement at the caret.
                  Ctrl+Shift+Enter runs the selection, or the entire script.
                  Ctrl+Space lists completions (database, collection and field names, shell methods).

                Helpers: "cls" clears the raw shell output, "t3edit <path>" opens a file in the
                editor, "t3run <path>" runs a file.

                Find and aggregate queries open a result tab with their documents; "Pin new results"
                keeps earlier result tabs open.""");
    }

    /** Reads database and collection names for completion anew (they are cached per session). */
    @Override
    public void refresh() {
        // Only once the shell has started, since before that there is no shell to read names from.
        if (controller.shell != null) {
            // A new provider drops the cached names, and onShellReady then installs a completion
            // processor built on it.
            controller.shellCompletion = new t3.utils.mongo.shell.completion.ShellCompletionProvider(controller.shell);
            onShellReady();
        }
    }

    /** Called on the timer's thread: warns when a command has run for a long time. */
    @Override
    public void refreshPanel() {
        long since = runningSince;
        // e.g. a command started 61,000 ms ago passes the check, while one started 59,000 ms ago
        // does not.
        if (since > 0 && System.currentTimeMillis() - since > FROZEN_AFTER_MILLIS) {
            inUi(() -> {
                // Checked again on the UI thread, because the command may have finished since the
                // timer looked, and an existing notice is not rebuilt every two seconds.
                if (!isNoticeShown(NoticeKind.SHELL_PROCESS_SEEMS_FROZEN) && runningSince > 0) {
                    showNotice(NoticeKind.SHELL_PROCESS_SEEMS_FROZEN,
                            "The command has been running for over a minute. "
                                    + "<a href=\"app-action://restart-shell\">Restart the shell</a> to stop it.", false);
                }
            });
        }
    }

    ShellController getController() {
        return controller;
    }
}
