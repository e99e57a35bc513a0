package app.eldanex.gui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

import app.utils.connman.Connection;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;
import app.utils.connman.ConnectionOperation;
import standin.ai.AiStandIn;
import standin.mongo.MongoStandIn;
import t3.eldanex.mongodb.app.AppConnections;
import t3.utils.connman.ai.AzureProviderConfig;
import t3.utils.connman.ai.ProviderType;
import t3.utils.connman.hosts.Server;
import t3.utils.settings.stores.AiPreferences;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ContainerNode;
import t3.utils.tree.ProjectNode;

/**
 * Test fixture: the main window built as the launcher builds it after its licence steps
 * (AppWindow.getOrCreate, AppConnections, initializeContents), connected to a MongoDB stand-in.
 */
public final class StandInWindow implements AutoCloseable {

    /**
     * Display.getDefault creates the display on first use and binds it to the calling thread, so
     * every method here must be called from that thread.
     */
    public final Display display = Display.getDefault();
    public final Shell shell;
    public final AppWindow window;
    public final AppConnections app;
    public final MongoStandIn server;
    public final Connection connection;

    /**
     * Each step needs the one before it: getOrCreate needs the shell, AppConnections is built on
     * the window, and contents are initialized after the connections. The connection is made only
     * after its config is saved. The first pump runs work queued by connecting, and the watchdog
     * is scheduled last, first firing one second later.
     */
    private StandInWindow(MongoStandIn server) {
        this.server = server;
        shell = new Shell(display, SWT.SHELL_TRIM);
        shell.setSize(1200, 800);
        window = AppWindow.getOrCreate(shell);
        app = new AppConnections(window);
        app.initialize();
        window.initializeContents();
        ConnectionConfig config = config(server);
        // saved, as connections opened from the Connection Manager are (tasks find them by id)
        ConnectionManager.getInstance().save(config);
        connection = app.connect(config, true, ConnectionOperation.CONNECT);
        pump();
        display.timerExec(1000, watchdog);
    }

    /**
     * Records when the watchdog first saw each dialog shell; computeIfAbsent adds an entry on
     * first sight, and entries are removed once their shell is disposed.
     */
    private final java.util.Map<Shell, Long> openSince = new java.util.HashMap<>();

    /** Closes any dialog left open for more than 30 s, so a test that did not expect it fails instead of hanging. */
    private final Runnable watchdog = new Runnable() {
        @Override
        public void run() {
            // Once the main shell is disposed the timer is not rescheduled, so the chain ends
            // after close().
            if (shell.isDisposed()) {
                return;
            }
            long now = System.currentTimeMillis();
            for (Shell open : display.getShells()) {
                // Only visible, titled shells other than the main one count. A dialog's age runs
                // from the first tick that saw it, so with a one-second tick a dialog is closed
                // about 30 to 31 seconds after it appeared.
                if (open != shell && !open.isDisposed() && open.isVisible() && !open.getText().isEmpty()
                        && now - openSince.computeIfAbsent(open, s -> now) > 30_000) {
                    System.err.println("Closing a dialog left open: " + describe(open));
                    open.close();
                }
            }
            // Removing disposed shells keeps the map from holding closed dialogs between ticks.
            openSince.keySet().removeIf(Shell::isDisposed);
            display.timerExec(1000, this);
        }
    };

    /** Points user.home at a fresh temp dir, so nothing is written to the real home. */
    public static void useTempHome() throws Exception {
        // The standin.home property shows that a temp home was already made in this JVM, so all
        // tests in one run share one home and user.home is repointed only once.
        if (System.getProperty("standin.home") == null) {
            Path home = Files.createTempDirectory("home");
            System.setProperty("standin.home", home.toString());
            System.setProperty("user.home", home.toString());
        }
    }

    /** Starts the AI stand-in and turns the AI helper on with the Azure provider, answered by it as this deployment. */
    public static AiStandIn startAi(String deployment) throws Exception {
        AiStandIn ai = AiStandIn.start(0);
        AiPreferences prefs = AiPreferences.getInstance();
        prefs.setAiHelperEnabled(true);
        prefs.setSelectedProvider(ProviderType.AZUREAI);
        AzureProviderConfig azure = new AzureProviderConfig();
        azure.setEndpoint(ai.getEndpoint());
        azure.setDeploymentName(deployment);
        azure.setApiKey("secret-key");
        prefs.setAzureConfig(azure);
        return ai;
    }

    public static StandInWindow open() {
        return new StandInWindow(MongoStandIn.start());
    }

    /** Opens the window with user.home at a temp dir (see {@link #useTempHome()}). */
    public static StandInWindow openInTempHome() throws Exception {
        useTempHome();
        return open();
    }

    public static ConnectionConfig config(MongoStandIn server) {
        ConnectionConfig config = new ConnectionConfig();
        config.setId(UUID.randomUUID());
        config.setName("stand-in " + server.getPort());
        config.setStandaloneServer(new Server("127.0.0.1", server.getPort()));
        return config;
    }

    /** Connects to a server through the program's connection manager, without the window. */
    public static Connection connect(String host, int port) throws Exception {
        ConnectionConfig config = new ConnectionConfig();
        config.setId(UUID.randomUUID());
        config.setName("stand-in " + port);
        config.setStandaloneServer(new Server(host, port));
        // Unlike the constructor, this config is not saved first. get waits at most 20 seconds,
        // and a timeout or a failed connect is thrown to the caller.
        return ConnectionManager.getInstance().connect(config, ConnectionOperation.CONNECT, null).get(20, TimeUnit.SECONDS);
    }

    /** Selects the database's node in the server tree (reading the databases again). */
    public ContainerNode selectDatabase(String database) {
        // refreshNode reads the databases again, so a database created by the test is found; the
        // viewer refresh makes the node known to the tree before it is selected.
        ProjectNode project = window.getTreePanel().findProjectNode(connection);
        project.refreshNode();
        ContainerNode node = project.findDatabase(database);
        window.getTreePanel().getTreeViewer().refresh();
        window.getTreePanel().selectNode(node, false);
        pump();
        return node;
    }

    /** Selects the collection's node in the server tree. */
    public CollectionTarget selectCollection(String database, String collection) {
        // Goes through selectDatabase, so the databases are read again and the database node is
        // selected first; the collection node then replaces that selection.
        CollectionTarget node = selectDatabase(database).findCollection(collection);
        window.getTreePanel().getTreeViewer().refresh();
        window.getTreePanel().selectNode(node, false);
        pump();
        return node;
    }

    /**
     * Reads the connection's databases again and selects the node that the finder gives (e.g. a database or
     * collection of the refreshed project) in the server tree, as a click does; waits until the tree shows it.
     */
    public <T> T selectInTree(Function<ProjectNode, T> finder) {
        TreePanel tree = window.getTreePanel();
        ProjectNode project = tree.findProjectNode(connection);
        // The project is invalidated and the panel refreshed before the finder runs, so the finder
        // searches the databases read again.
        project.invalidate();
        tree.refresh();
        T node = finder.apply(project);
        if (node == null) {
            throw new AssertionError("node not found");
        }
        // Selection is retried on each pass until exactly one tree item is selected and it holds
        // this very node (compared by identity), because the items may appear only after queued
        // refresh work runs. It gives up after 5 s.
        boolean selected = waitFor(() -> {
            tree.getTreeViewer().setSelection(new org.eclipse.jface.viewers.StructuredSelection(node), true);
            org.eclipse.swt.widgets.TreeItem[] items = tree.getSelectedItems();
            return items.length == 1 && items[0].getData() == node;
        }, 5000);
        if (!selected) {
            throw new AssertionError("node not selected in the tree: " + node);
        }
        return node;
    }

    /** A double-click (or Enter) on the selected tree node. */
    public void openSelectedInTree() {
        // SWT sends DefaultSelection for a double-click or Enter; fired directly, it reaches the
        // tree's listeners while the current selection is in place.
        window.getTreePanel().getTree().notifyListeners(SWT.DefaultSelection, new Event());
        pump();
    }

    /** Runs pending UI work. */
    public void pump() {
        pump(display);
    }

    /** Runs pending UI work (for tests without the window). */
    public static void pump(Display display) {
        // readAndDispatch returns false once nothing is queued, so this returns without sleeping,
        // and timers that are not yet due are left for a later pump.
        while (display.readAndDispatch()) {
        }
    }

    /** Runs UI work until the condition holds or the time is up. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        return waitFor(display, condition, millis);
    }

    /** Runs UI work until the condition holds or the time is up (for tests without the window). */
    public static boolean waitFor(Display display, BooleanSupplier condition, long millis) {
        // Polls about every 20 ms after each pump; with 5000 ms that is at most about 250 checks.
        // The condition is tested once more after the deadline, so work dispatched in the last
        // pass still counts. An interrupt restores the thread's flag and returns false without
        // testing again.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pump(display);
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        pump(display);
        return condition.getAsBoolean();
    }

    /**
     * Runs the action; each window that it opens (modal dialogs included) goes, in order, to the
     * next handler, which runs inside the dialog's own event loop and must close it; windows left
     * over are closed. Returns each window's title and texts, so a test never blocks on a dialog.
     */
    @SafeVarargs
    public final List<String> withDialogs(Runnable action, Consumer<Shell>... handlers) {
        return withDialogs(display, action, handlers);
    }

    /** As {@link #withDialogs(Runnable, Consumer...)}, for tests without the window. */
    @SafeVarargs
    public static List<String> withDialogs(Display display, Runnable action, Consumer<Shell>... handlers) {
        List<String> seen = new ArrayList<>();
        // Shells already open before the action count as known, so only windows opened by the
        // action are reported and handed to handlers.
        Set<Shell> known = new HashSet<>(List.of(display.getShells()));
        Deque<Consumer<Shell>> queue = new ArrayDeque<>(List.of(handlers));
        // One-element arrays let the anonymous poller read and change these values.
        boolean[] active = {true};
        // Once 20 s have passed, each tick closes every known shell that has a parent, including
        // ones open before the action; top-level shells are never closed this way.
        long[] deadline = {System.currentTimeMillis() + 20_000};
        Runnable poll = new Runnable() {
            @Override
            public void run() {
                if (!active[0]) {
                    return;
                }
                // The next tick is scheduled before the scan, so polling goes on while a handler
                // or the action sits in a dialog's nested event loop.
                display.timerExec(50, this);
                for (Shell s : display.getShells()) {
                    // known.add returns false for a shell already seen, so each window is reported
                    // and handled only once.
                    if (s.isDisposed() || !s.isVisible() || !known.add(s)) {
                        continue;
                    }
                    if ((s.getStyle() & SWT.TITLE) == 0 && s.getText().isEmpty()) {
                        // popups without a title bar (tooltips, tours) are no dialogs: left alone
                        continue;
                    }
                    seen.add(describe(s));
                    // Handlers are taken in the order windows are found; once the queue is empty,
                    // poll gives null and later windows are closed without an answer.
                    Consumer<Shell> handler = queue.poll();
                    // handed to the event loop: the timer may fire while SWT is still inside Shell.open()
                    display.asyncExec(() -> {
                        if (s.isDisposed()) {
                            return;
                        }
                        if (handler == null) {
                            s.close();
                        } else {
                            handler.accept(s);
                        }
                    });
                }
                if (System.currentTimeMillis() > deadline[0]) {
                    for (Shell s : display.getShells()) {
                        if (known.contains(s) && !s.isDisposed() && s.getParent() != null) {
                            s.close();
                        }
                    }
                }
            }
        };
        display.timerExec(50, poll);
        try {
            // A modal dialog opened by the action runs its own event loop inside this call; the
            // poller's timer fires within that loop and answers the dialog.
            action.run();
        } finally {
            // Clearing the flag in finally stops the poller at its next tick even when the action
            // throws.
            active[0] = false;
        }
        // This pump runs handlers queued by asyncExec that have not run yet, so they finish before
        // the list is returned.
        pump(display);
        return seen;
    }

    /**
     * As {@link #withDialogs(Runnable, Consumer...)}, for dialogs that must all appear: each answer acts on the next
     * one, also on those that open after the action returned (within 5 s); fails if fewer appeared.
     */
    @SafeVarargs
    @SuppressWarnings("unchecked")
    public final void answering(Runnable action, Consumer<Shell>... answers) {
        // Each answer is wrapped so that it counts its own call. The wait inside the action keeps
        // the poller active for up to 5 s after the action returns, so a late dialog still gets
        // its answer. Dialogs beyond the answers are closed unanswered.
        int[] answered = {0};
        List<Consumer<Shell>> counted = new ArrayList<>();
        for (Consumer<Shell> answer : answers) {
            counted.add(dialog -> {
                answered[0]++;
                answer.accept(dialog);
            });
        }
        List<String> seen = withDialogs(() -> {
            action.run();
            waitFor(() -> answered[0] >= answers.length, 5000);
        }, counted.toArray(Consumer[]::new));
        // For example, three answers with only one dialog seen throw "2 dialog(s) did not appear"
        // with the descriptions seen.
        if (answered[0] < answers.length) {
            throw new AssertionError((answers.length - answered[0]) + " dialog(s) did not appear; seen: " + seen);
        }
    }

    /**
     * Answers "OK" to every "Feature not available" licence prompt until the returned runnable is run (the licence
     * check stays in force: the prompt is declined, as a user without the edition does), for views that ask on every
     * selection even after the check that opened them.
     */
    public Runnable declineLicencePrompts() {
        // Unlike withDialogs, this poller has no deadline and no queue of handlers. Every 20 ms
        // until stopped, it presses OK in each visible shell whose title matches exactly, so the
        // same prompt is declined as often as it opens.
        boolean[] stopped = new boolean[1];
        Runnable poll = new Runnable() {
            @Override
            public void run() {
                if (stopped[0]) {
                    return;
                }
                for (Shell open : display.getShells()) {
                    if (!open.isDisposed() && open.isVisible() && "Feature not available".equals(open.getText())) {
                        press(open, "OK");
                    }
                }
                display.timerExec(20, this);
            }
        };
        display.timerExec(20, poll);
        // Setting the flag ends the timer chain at its next tick; a prompt that opens after that
        // stays open.
        return () -> stopped[0] = true;
    }

    /** The title and the texts of the window's labels. */
    public static String describe(Shell s) {
        // For example, a dialog titled "Error" with labels "Failed" and "Retry?" gives "Error |
        // Failed | Retry?".
        StringBuilder text = new StringBuilder(s.getText());
        collectTexts(s, text);
        return text.toString();
    }

    /**
     * Goes into nested composites depth first and collects only Label texts, so buttons and text
     * fields are left out.
     */
    private static void collectTexts(Composite parent, StringBuilder text) {
        for (Control child : parent.getChildren()) {
            if (child instanceof Label label) {
                text.append(" | ").append(label.getText());
            } else if (child instanceof Composite composite) {
                collectTexts(composite, text);
            }
        }
    }

    /** The item of the menu bar's menu whose label (mnemonic left out) starts with the text, as the menu shows it. */
    public MenuItem menuItem(String menu, String item) {
        return menuItem(shell, menu, item);
    }

    /** As {@link #menuItem(String, String)}, in the menu bar of this shell (for tests without the window). */
    public static MenuItem menuItem(Shell shell, String menu, String item) {
        // The top-level menu must match exactly once '&' is removed, but an entry only needs to
        // start with the text, and the first such entry is returned.
        for (MenuItem top : shell.getMenuBar().getItems()) {
            if (top.getText().replace("&", "").equals(menu)) {
                Menu dropDown = top.getMenu();
                // Sending Show runs the menu's show listeners, so items that are filled or updated
                // there exist before they are read.
                dropDown.notifyListeners(SWT.Show, new Event());
                for (MenuItem entry : dropDown.getItems()) {
                    if (entry.getText().replace("&", "").startsWith(item)) {
                        return entry;
                    }
                }
            }
        }
        throw new AssertionError("No menu item " + menu + " > " + item);
    }

    /** Presses the button with this label (mnemonic left out) in the window. */
    public static void press(Composite parent, String label) {
        // Only the first matching button under parent, depth first, is pressed; select sets its
        // state first, as a real click would, and then Selection is sent.
        Button button = find(parent, Button.class, b -> b.getText().replace("&", "").equals(label));
        if (button == null) {
            throw new IllegalStateException("No button " + label + " in " + parent);
        }
        select(button);
        button.notifyListeners(SWT.Selection, new Event());
    }

    /** A click on the button or tool item (radio and check ones change first, as SWT does), then its UI work. */
    public static void click(Widget widget) {
        Display display = widget.getDisplay();
        // A radio tool item is always set selected and a check item flips its state. Buttons go
        // through select, and other widgets only get the Selection event.
        if (widget instanceof ToolItem item && (item.getStyle() & (SWT.RADIO | SWT.CHECK)) != 0) {
            item.setSelection((item.getStyle() & SWT.RADIO) != 0 || !item.getSelection());
        } else if (widget instanceof Button button) {
            select(button);
        }
        widget.notifyListeners(SWT.Selection, new Event());
        pump(display);
    }

    private static void select(Button button) {
        if ((button.getStyle() & SWT.RADIO) != 0) {
            // as a click does: the other radios of the group are deselected (and told) first
            for (Control sibling : button.getParent().getChildren()) {
                if (sibling != button && sibling instanceof Button other && (other.getStyle() & SWT.RADIO) != 0
                        && other.getSelection()) {
                    other.setSelection(false);
                    other.notifyListeners(SWT.Selection, new Event());
                }
            }
            button.setSelection(true);
        } else if ((button.getStyle() & SWT.CHECK) != 0) {
            // A check button flips its state; push buttons keep their state.
            button.setSelection(!button.getSelection());
        }
    }

    /** The tool item under parent whose text or tool tip is the given one. */
    public static ToolItem toolItem(Composite parent, String textOrTip) {
        // Toolbars are searched depth first, and the first item whose text (with '&' removed) or
        // tool tip equals the argument exactly is returned.
        for (ToolBar bar : findAll(parent, ToolBar.class, b -> true)) {
            for (ToolItem item : bar.getItems()) {
                if (textOrTip.equals(item.getText().replace("&", "")) || textOrTip.equals(item.getToolTipText())) {
                    return item;
                }
            }
        }
        throw new AssertionError("No tool item " + textOrTip);
    }

    /** Shows the control's pop-up menu (filled as on a right click) and chooses its enabled item with this text. */
    public static void contextMenu(Control control, String item) {
        // The control must have a pop-up menu; sending Show fills it as a right click would.
        // Unlike menuItem, the text must match exactly, and a disabled match fails the test rather
        // than being skipped.
        Menu menu = control.getMenu();
        menu.notifyListeners(SWT.Show, new Event());
        for (MenuItem entry : menu.getItems()) {
            if (entry.getText().replace("&", "").equals(item)) {
                if (!entry.isEnabled()) {
                    throw new AssertionError("Menu item disabled: " + item);
                }
                entry.notifyListeners(SWT.Selection, new Event());
                pump(control.getDisplay());
                return;
            }
        }
        throw new AssertionError("No menu item " + item);
    }

    /** Opens the tree item as a click on its arrow does: the viewer creates the children, then the item opens. */
    public static void expand(TreeItem item) {
        // The Expand event with the item set reaches the tree's listeners, so a viewer can create
        // the children before setExpanded opens the item; calling setExpanded alone sends no
        // Expand event.
        Event expand = new Event();
        expand.item = item;
        item.getParent().notifyListeners(SWT.Expand, expand);
        item.setExpanded(true);
    }

    /** The items below the roots with their own, depth first; closed ones with children are opened on the way. */
    public static List<TreeItem> expandAll(TreeItem[] roots) {
        // The result is in pre-order: an item, then all its descendants, then its next sibling.
        // Only closed items that already have children are expanded, so leaves are left as they
        // are.
        List<TreeItem> all = new ArrayList<>();
        for (TreeItem item : roots) {
            all.add(item);
            if (!item.getExpanded() && item.getItemCount() > 0) {
                expand(item);
            }
            all.addAll(expandAll(item.getItems()));
        }
        return all;
    }

    /** The texts of the table rows in the shell's child windows, e.g. the proposals of a completion pop-up. */
    public static List<String> popupRows(Shell shell) {
        List<String> rows = new ArrayList<>();
        // Searches only the direct child shells of shell, collecting the rows of every table in
        // each, in order.
        for (Shell popup : shell.getShells()) {
            for (Table table : findAll(popup, Table.class, t -> true)) {
                for (TableItem item : table.getItems()) {
                    rows.add(item.getText());
                }
            }
        }
        return rows;
    }

    /** The first control of the type that follows the label with this text (mnemonic left out) in its row. */
    public static <T extends Control> T after(Composite parent, String label, Class<T> type) {
        // For each label with this text, depth first, the later siblings in the same parent are
        // searched, so a row here means the label's parent composite; the first label with a match
        // wins.
        for (Label l : findAll(parent, Label.class, x -> x.getText().replace("&", "").equals(label))) {
            Control[] siblings = l.getParent().getChildren();
            // The search starts just after the label, so controls before it in the row are never
            // returned.
            for (int i = List.of(siblings).indexOf(l) + 1; i < siblings.length; i++) {
                if (type.isInstance(siblings[i])) {
                    return type.cast(siblings[i]);
                }
            }
        }
        throw new AssertionError("No " + type.getSimpleName() + " after " + label);
    }

    /** The n-th (from 0) control of the type below parent, depth first. */
    public static <T extends Control> T nth(Composite parent, Class<T> type, int n) {
        // Every match in the subtree is collected on each call; null, not an exception, comes back
        // when n is past the end, so with two matches n = 2 gives null.
        List<T> found = new ArrayList<>();
        collect(parent, type, found);
        return found.size() > n ? found.get(n) : null;
    }

    /** The first control of the type below parent that passes the test. */
    public static <T extends Control> T find(Composite parent, Class<T> type, Predicate<T> test) {
        // Returns null when nothing matches.
        return findAll(parent, type, test).stream().findFirst().orElse(null);
    }

    /** The controls of the type below parent that pass the test, depth first. */
    public static <T extends Control> List<T> findAll(Composite parent, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        collect(parent, type, found);
        // Stream.toList gives an unmodifiable list in depth-first order.
        return found.stream().filter(test).toList();
    }

    /**
     * parent itself is never added; only its descendants are.
     */
    private static <T extends Control> void collect(Composite parent, Class<T> type, List<T> found) {
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Composite composite) {
                collect(composite, type, found);
            }
        }
    }

    @Override
    public void close() {
        if (connection != null) {
            connection.close();
        }
        if (!shell.isDisposed()) {
            shell.dispose();
        }
        pump();
        server.close();
    }
}
