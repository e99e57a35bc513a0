package testsupport;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import app.eldanex.gui.AppWindow;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;
import standin.mongo.MongoStandIn;
import t3.eldanex.mongodb.app.AppConnections;

/**
 * Test support for the export, import, SQL and task tests: a temporary home, the MongoDB stand-in
 * with a saved connection to it, and the main window the program builds after its start.
 */
public final class Hosts {

    private static Path home;
    private static MongoStandIn mongo;
    private static ConnectionConfig config;
    private static Shell windowShell;

    private Hosts() {
    }

    /** A temporary home for the settings files; set once, before any settings class loads. */
    public static synchronized Path home() {
        if (home == null) {
            Path current = Path.of(System.getProperty("user.home"));
            if (current.startsWith(Path.of(System.getProperty("java.io.tmpdir")))) {
                // another test of this run already moved the home to a temporary folder
                home = current;
                return home;
            }
            try {
                home = Files.createTempDirectory("eldanex-test-home");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty("user.home", home.toString());
        }
        return home;
    }

    /** The stand-in, started once for all tests of the run. */
    public static synchronized MongoStandIn mongo() {
        home();
        if (mongo == null) {
            mongo = MongoStandIn.start();
        }
        return mongo;
    }

    /** A saved connection to the stand-in, as the connection manager keeps it. */
    public static synchronized ConnectionConfig connection() {
        if (config == null) {
            try {
                config = ConnectionManager.getInstance().parseUri(mongo().getUri()).getFirst();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            if (config.getId() == null) {
                config.setId(UUID.randomUUID());
            }
            config.setName("stand-in");
            ConnectionManager.getInstance().save(config);
        }
        return config;
    }

    /** The driver's client on the stand-in, to put documents in and read them back. */
    public static com.mongodb.client.MongoClient client() {
        return com.mongodb.client.MongoClients.create(mongo().getUri());
    }

    /** The main window as the launcher builds it (without the start dialogs and the licence prompt). */
    public static synchronized AppWindow window() {
        home();
        Shell open = AppWindow.getInstance() == null ? null : AppWindow.getShell();
        if (open != null && !open.isDisposed() && AppWindow.getInstance().getMongoApp() != null) {
            // the window another test of this run built
            return AppWindow.getInstance();
        }
        if (windowShell == null || windowShell.isDisposed()) {
            windowShell = new Shell(Display.getDefault(), SWT.SHELL_TRIM);
            AppWindow window = AppWindow.getOrCreate(windowShell);
            new AppConnections(window).initialize();
            window.initializeContents();
            pump();
        }
        return AppWindow.getInstance();
    }

    /** Runs the pending events of the display. */
    public static void pump() {
        Display display = Display.getDefault();
        while (display.readAndDispatch()) {
        }
    }

    /** Runs events until the condition holds or the time is up; returns the condition's last value. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition, long millis) {
        Display display = Display.getDefault();
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return condition.getAsBoolean();
                }
            }
        }
        return condition.getAsBoolean();
    }

    /** Connects the window to the stand-in (as File > Connect does) and selects the collection (made when missing) in the server tree. */
    public static t3.utils.tree.CollectionTarget selectCollection(String database, String collection) {
        AppWindow window = window();
        try (com.mongodb.client.MongoClient client = client()) {
            if (!client.getDatabase(database).listCollectionNames().into(new java.util.ArrayList<>()).contains(collection)) {
                client.getDatabase(database).createCollection(collection);
            }
        }
        app.utils.connman.Connection open = window.getMongoApp().connect(connection().getId(), true);
        if (open == null) {
            throw new IllegalStateException("no connection to the stand-in");
        }
        t3.utils.tree.ProjectNode project = window.getMongoApp().getNodes().stream()
                .filter(node -> node.getConnection() == open).findFirst().orElseThrow();
        project.invalidate();
        project.load(null);
        t3.utils.tree.ContainerNode db = project.findDatabase(database);
        db.invalidate();
        db.load(null);
        t3.utils.tree.CollectionTarget target = db.findCollection(collection);
        window.getTreePanel().getTreeViewer().refresh();
        window.getTreePanel().getTreeViewer().expandToLevel(target, 0);
        window.getTreePanel().select(target);
        if (!window.getTreePanel().getSelectedCollections().contains(target)) {
            throw new IllegalStateException("the tree does not show " + database + "." + collection);
        }
        pump();
        return target;
    }

    /** The first control of the type under the composite (depth first), or null. */
    public static <T> T find(org.eclipse.swt.widgets.Control root, Class<T> type) {
        java.util.List<T> all = findAll(root, type);
        return all.isEmpty() ? null : all.get(0);
    }

    /** The controls of the type under the composite, depth first. */
    public static <T> java.util.List<T> findAll(org.eclipse.swt.widgets.Control root, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T> void collect(org.eclipse.swt.widgets.Control control, Class<T> type, java.util.List<T> found) {
        if (control == null || control.isDisposed()) {
            return;
        }
        if (type.isInstance(control)) {
            found.add(type.cast(control));
        }
        if (control instanceof org.eclipse.swt.widgets.Composite composite) {
            for (org.eclipse.swt.widgets.Control child : composite.getChildren()) {
                collect(child, type, found);
            }
        }
    }

    /** The button with the text under the composite; fails when there is none. */
    public static org.eclipse.swt.widgets.Button button(org.eclipse.swt.widgets.Control root, String text) {
        return findAll(root, org.eclipse.swt.widgets.Button.class).stream()
                .filter(b -> text.replace("&", "").equals(b.getText().replace("&", ""))).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + text));
    }

    /** Presses the button as a click does. */
    public static void click(org.eclipse.swt.widgets.Button button) {
        if ((button.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
            button.setSelection(!button.getSelection());
        }
        button.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
        pump();
    }

    /** The control that follows the label with the text in its parent (a form row). */
    public static <T> T after(org.eclipse.swt.widgets.Control root, String label, Class<T> type) {
        for (org.eclipse.swt.widgets.Label l : findAll(root, org.eclipse.swt.widgets.Label.class)) {
            if (label.equals(l.getText().replace("&", ""))) {
                org.eclipse.swt.widgets.Control[] siblings = l.getParent().getChildren();
                for (int i = java.util.Arrays.asList(siblings).indexOf(l) + 1; i < siblings.length; i++) {
                    if (type.isInstance(siblings[i])) {
                        return type.cast(siblings[i]);
                    }
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " after " + label);
    }

    /**
     * Runs the action on the next new dialog shell (any visible shell other than the main window's)
     * while the test thread waits in a modal loop, e.g. inside a dialog's open().
     */
    public static void onNextDialog(java.util.function.Consumer<Shell> action) {
        Display display = Display.getDefault();
        java.util.Set<Shell> before = new java.util.HashSet<>(java.util.Arrays.asList(display.getShells()));
        Runnable[] poll = new Runnable[1];
        long end = System.currentTimeMillis() + 20000;
        poll[0] = () -> {
            for (Shell shell : display.getShells()) {
                if (!before.contains(shell) && shell.isVisible() && !shell.isDisposed()) {
                    try {
                        action.accept(shell);
                    } catch (Throwable e) {
                        // a failing driver closes its dialog so that the test goes on and reports it
                        DRIVER_FAILURES.add(e);
                        if (!shell.isDisposed()) {
                            shell.close();
                        }
                    }
                    return;
                }
            }
            if (System.currentTimeMillis() < end) {
                display.timerExec(50, poll[0]);
            }
        };
        display.timerExec(50, poll[0]);
    }

    private static final java.util.List<Throwable> DRIVER_FAILURES = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Throws the first failure of a dialog driver (see {@link #onNextDialog}) since the last call. */
    public static void rethrowDriverFailures() {
        if (!DRIVER_FAILURES.isEmpty()) {
            Throwable first = DRIVER_FAILURES.get(0);
            DRIVER_FAILURES.clear();
            if (first instanceof Error error) {
                throw error;
            }
            throw new AssertionError("a dialog driver failed", first);
        }
    }

    /** The texts of the labels of a dialog (its message), joined by new lines. */
    public static String texts(Shell shell) {
        StringBuilder text = new StringBuilder(shell.getText());
        for (org.eclipse.swt.widgets.Label label : findAll(shell, org.eclipse.swt.widgets.Label.class)) {
            text.append('\n').append(label.getText());
        }
        for (org.eclipse.swt.widgets.Text field : findAll(shell, org.eclipse.swt.widgets.Text.class)) {
            text.append('\n').append(field.getText());
        }
        return text.toString();
    }

    /**
     * Closes every message dialog that opens from now on until the returned watcher is closed,
     * keeping its title and message.
     */
    public static DialogWatcher watchDialogs() {
        return new DialogWatcher();
    }

    /** Records and closes dialogs that open (see {@link Hosts#watchDialogs()}). */
    public static final class DialogWatcher implements AutoCloseable {
        private final java.util.List<String> seen = new java.util.concurrent.CopyOnWriteArrayList<>();
        private final java.util.Set<Shell> ignored;
        private volatile boolean closed;

        private DialogWatcher() {
            Display display = Display.getDefault();
            ignored = new java.util.HashSet<>(java.util.Arrays.asList(display.getShells()));
            Runnable[] poll = new Runnable[1];
            poll[0] = () -> {
                if (closed) {
                    return;
                }
                for (Shell shell : display.getShells()) {
                    if (!ignored.contains(shell) && !shell.isDisposed() && shell.isVisible()
                            && (shell.getStyle() & (SWT.APPLICATION_MODAL | SWT.PRIMARY_MODAL | SWT.SYSTEM_MODAL)) != 0) {
                        seen.add(texts(shell));
                        shell.close();
                    }
                }
                display.timerExec(50, poll[0]);
            };
            display.timerExec(50, poll[0]);
        }

        /** The dialogs closed so far: title and message of each. */
        public java.util.List<String> seen() {
            return seen;
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    /** Presses the tool item whose text or tooltip is the given one, under the control. */
    public static void pressToolItem(org.eclipse.swt.widgets.Control root, String textOrTooltip) {
        for (org.eclipse.swt.widgets.ToolBar bar : findAll(root, org.eclipse.swt.widgets.ToolBar.class)) {
            for (org.eclipse.swt.widgets.ToolItem item : bar.getItems()) {
                if (textOrTooltip.equals(item.getText().replace("&", "")) || textOrTooltip.equals(item.getToolTipText())) {
                    item.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
                    pump();
                    return;
                }
            }
        }
        throw new AssertionError("no tool item " + textOrTooltip);
    }
}
