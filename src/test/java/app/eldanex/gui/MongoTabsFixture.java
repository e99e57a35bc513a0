package app.eldanex.gui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

import com.mongodb.client.MongoDatabase;

import app.utils.connman.Connection;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;
import app.utils.connman.ConnectionOperation;
import standin.mongo.MongoStandIn;
import t3.eldanex.mongodb.app.AppConnections;

/**
 * Test support for the collection, query-builder, shell and GridFS tabs: the main window as the
 * launcher builds it after its licence steps (window, its connections, its contents), connected through
 * the program's own connection code to a MongoDB stand-in on a free port.
 */
public final class MongoTabsFixture implements AutoCloseable {

    public final MongoStandIn server;
    public final Shell shell;
    public final AppWindow window;
    public final AppConnections app;
    public final Connection connection;

    private MongoTabsFixture(MongoStandIn server, Shell shell, AppWindow window, AppConnections app,
            Connection connection) {
        this.server = server;
        this.shell = shell;
        this.window = window;
        this.app = app;
        this.connection = connection;
    }

    /** Points user.home at a fresh temporary folder (from @BeforeAll), once per test run. */
    public static void useTempHome() throws Exception {
        if (System.getProperty("mongotabs.home") == null) {
            Path home = Files.createTempDirectory("eldanex-home");
            System.setProperty("mongotabs.home", home.toString());
            System.setProperty("user.home", home.toString());
        }
    }

    public static MongoTabsFixture open() throws Exception {
        MongoStandIn server = MongoStandIn.start();
        Shell shell = new Shell(Display.getDefault(), SWT.SHELL_TRIM);
        shell.setSize(1200, 800);
        AppWindow window = AppWindow.getOrCreate(shell);
        AppConnections app = new AppConnections(window);
        app.initialize();
        window.initializeContents();
        ConnectionConfig config = ConnectionManager.getInstance()
                .parseUri(server.getUri() + "/?connectionName=standin" + server.getPort()).getFirst();
        Connection connection = app.connect(config, false, ConnectionOperation.CONNECT);
        pump();
        return new MongoTabsFixture(server, shell, window, app, connection);
    }

    /**
     * Reads the connection's databases again and selects the node that the finder gives (e.g. a
     * database or collection of the refreshed project) in the server tree, as a click does; the tree
     * reads nodes in the background, so this waits until the node is shown.
     */
    public <T> T selectInTree(java.util.function.Function<t3.utils.tree.ProjectNode, T> finder) {
        TreePanel tree = window.getTreePanel();
        t3.utils.tree.ProjectNode project = tree.findProjectNode(connection);
        project.invalidate();
        tree.refresh();
        T node = finder.apply(project);
        if (node == null) {
            throw new AssertionError("node not found");
        }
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
        window.getTreePanel().getTree().notifyListeners(SWT.DefaultSelection, new Event());
        pump();
    }

    public MongoDatabase db(String name) {
        return connection.getDatabase(name);
    }

    /** Runs pending UI events. */
    public static void pump() {
        Display display = Display.getDefault();
        while (display.readAndDispatch()) {
        }
    }

    /** Runs UI events until the condition holds or the time (ms) is up; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        Display display = Display.getDefault();
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        pump();
        return condition.getAsBoolean();
    }

    // ------------------------------------------------------------------ widgets, as a user finds them

    /** The controls of the type under the root (the root included), in tree order. */
    public static <T extends Control> List<T> find(Control root, Class<T> type, Predicate<T> filter) {
        List<T> found = new ArrayList<>();
        collect(root, type, filter, found);
        return found;
    }

    public static <T extends Control> T findOne(Control root, Class<T> type, Predicate<T> filter) {
        List<T> found = find(root, type, filter);
        if (found.isEmpty()) {
            throw new AssertionError("No " + type.getSimpleName() + " found under " + root);
        }
        return found.get(0);
    }

    private static <T extends Control> void collect(Control control, Class<T> type, Predicate<T> filter, List<T> found) {
        if (control.isDisposed()) {
            return;
        }
        if (type.isInstance(control) && filter.test(type.cast(control))) {
            found.add(type.cast(control));
        }
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                collect(child, type, filter, found);
            }
        }
    }

    /** The text field that follows the label with this text. */
    public static Text field(Control root, String label) {
        Label found = findOne(root, Label.class, l -> label.equals(l.getText()));
        Control[] siblings = found.getParent().getChildren();
        for (int i = 0; i < siblings.length - 1; i++) {
            if (siblings[i] == found && siblings[i + 1] instanceof Text text) {
                return text;
            }
        }
        throw new AssertionError("No field after label " + label);
    }

    public static Button button(Control root, String text) {
        return findOne(root, Button.class, b -> text.equals(b.getText()));
    }

    public static ToolItem toolItem(Control root, String text) {
        for (ToolBar bar : find(root, ToolBar.class, b -> true)) {
            for (ToolItem item : bar.getItems()) {
                if (text.equals(item.getText()) || text.equals(item.getToolTipText())) {
                    return item;
                }
            }
        }
        throw new AssertionError("No tool item " + text);
    }

    /** A click: radio and check items change their selection first, as SWT does. */
    public static void click(Widget widget) {
        if (widget instanceof ToolItem item && (item.getStyle() & (SWT.RADIO | SWT.CHECK)) != 0) {
            item.setSelection((item.getStyle() & SWT.RADIO) != 0 || !item.getSelection());
        } else if (widget instanceof Button button && (button.getStyle() & SWT.RADIO) != 0) {
            // as a user's click does: the other radio buttons of the group are deselected
            for (Control sibling : button.getParent().getChildren()) {
                if (sibling != button && sibling instanceof Button other && (other.getStyle() & SWT.RADIO) != 0
                        && other.getSelection()) {
                    other.setSelection(false);
                    other.notifyListeners(SWT.Selection, new Event());
                }
            }
            button.setSelection(true);
        } else if (widget instanceof Button button && (button.getStyle() & SWT.CHECK) != 0) {
            button.setSelection(!button.getSelection());
        }
        widget.notifyListeners(SWT.Selection, new Event());
        pump();
    }

    /** Types the text into the field and presses Enter. */
    public static void enter(Text text, String value) {
        text.setText(value);
        text.notifyListeners(SWT.DefaultSelection, new Event());
        pump();
    }

    /** The shells open over the parent (dialogs), newest last. */
    public static List<Shell> dialogs(Shell parent) {
        List<Shell> open = new ArrayList<>();
        for (Shell shell : parent.getShells()) {
            if (!shell.isDisposed() && shell.isVisible()) {
                open.add(shell);
            }
        }
        return open;
    }

    /**
     * Runs the action, which opens modal dialogs one after the other and waits for them; each answer acts
     * on the next dialog that opens (it gets the dialog's shell). Fails if fewer dialogs appeared.
     */
    @SafeVarargs
    public static void answering(Shell parent, Runnable action, java.util.function.Consumer<Shell>... answers) {
        Display display = Display.getDefault();
        java.util.Set<Shell> seen = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        seen.addAll(dialogs(parent));
        int[] next = {0};
        Runnable[] poll = new Runnable[1];
        long end = System.currentTimeMillis() + 15_000;
        poll[0] = () -> {
            for (Shell open : dialogs(parent)) {
                if (next[0] < answers.length && seen.add(open)) {
                    answers[next[0]++].accept(open);
                }
            }
            if (next[0] < answers.length && System.currentTimeMillis() < end) {
                display.timerExec(50, poll[0]);
            }
        };
        display.timerExec(50, poll[0]);
        action.run();
        waitFor(() -> next[0] >= answers.length, 5000);
        display.timerExec(-1, poll[0]);
        if (next[0] < answers.length) {
            throw new AssertionError((answers.length - next[0]) + " dialog(s) did not appear");
        }
    }

    /** Shows the control's context menu (filled as on a right click) and chooses the item with this text. */
    public static void contextMenu(Control control, String item) {
        org.eclipse.swt.widgets.Menu menu = control.getMenu();
        if (menu == null) {
            throw new AssertionError("No context menu on " + control);
        }
        menu.notifyListeners(SWT.Show, new Event());
        for (org.eclipse.swt.widgets.MenuItem candidate : menu.getItems()) {
            if (item.equals(candidate.getText().replace("&", ""))) {
                if (!candidate.isEnabled()) {
                    throw new AssertionError("Menu item disabled: " + item);
                }
                candidate.notifyListeners(SWT.Selection, new Event());
                pump();
                return;
            }
        }
        throw new AssertionError("No menu item " + item);
    }

    /** Presses the dialog's button with this label (mnemonics ignored). */
    public static void press(Shell dialog, String label) {
        click(findOne(dialog, Button.class, b -> label.equals(b.getText().replace("&", ""))));
    }

    /** The texts of the dialog's labels, joined (to read its message). */
    public static String message(Shell dialog) {
        StringBuilder text = new StringBuilder(dialog.getText());
        for (Label label : find(dialog, Label.class, l -> true)) {
            text.append('\n').append(label.getText());
        }
        return text.toString();
    }

    @Override
    public void close() {
        try {
            if (connection != null) {
                connection.close();
            }
            if (!shell.isDisposed()) {
                shell.dispose();
            }
            pump();
        } finally {
            server.close();
        }
    }
}
