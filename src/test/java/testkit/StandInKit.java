package testkit;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;
import app.utils.connman.ConnectionOperation;
import standin.mongo.MongoStandIn;
import t3.eldanex.mongodb.app.AppConnections;
import t3.utils.connman.hosts.Server;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ConnectionTab;
import t3.utils.tree.ProjectNode;

/**
 * Test support for the query tools' tests: a temporary home, connections to the MongoDB stand-in through the
 * program's connection manager, the main window as the launcher builds it after the licence check, the UI event
 * loop, and a driver for dialogs that open modally (it acts on the dialog from inside the dialog's own loop).
 */
public final class StandInKit {

    private StandInKit() {
    }

    /** Points user.home at a temporary folder once per test run. */
    public static synchronized Path tempHome() throws Exception {
        String set = System.getProperty("standin.home");
        if (set != null) {
            return Path.of(set);
        }
        Path home = Files.createTempDirectory("home");
        System.setProperty("standin.home", home.toString());
        System.setProperty("user.home", home.toString());
        return home;
    }

    public static ConnectionConfig config(MongoStandIn server) {
        ConnectionConfig config = new ConnectionConfig();
        config.setId(UUID.randomUUID());
        config.setName("stand-in " + server.getPort());
        config.setStandaloneServer(new Server("127.0.0.1", server.getPort()));
        return config;
    }

    /** Connects to the stand-in through the program's connection manager. */
    public static Connection connect(MongoStandIn server) throws Exception {
        return connectTo("127.0.0.1", server.getPort());
    }

    /** Connects to a server through the program's connection manager. */
    public static Connection connectTo(String host, int port) throws Exception {
        ConnectionConfig config = new ConnectionConfig();
        config.setId(UUID.randomUUID());
        config.setName("stand-in " + port);
        config.setStandaloneServer(new Server(host, port));
        return ConnectionManager.getInstance().connect(config, ConnectionOperation.CONNECT, null).get(20, TimeUnit.SECONDS);
    }

    /** The main window after the licence check, connected to the stand-in. */
    public static final class Window implements AutoCloseable {
        public final Shell shell;
        public final AppWindow window;
        public final AppConnections app;
        public final Connection connection;

        public Window(MongoStandIn server) {
            shell = new Shell(Display.getDefault(), SWT.SHELL_TRIM);
            shell.setSize(1200, 800);
            window = AppWindow.getOrCreate(shell);
            app = new AppConnections(window);
            app.initialize();
            window.initializeContents();
            if (server == null) {
                connection = null;
            } else {
                // a saved connection, as the connection manager's list holds it
                ConnectionConfig config = config(server);
                ConnectionManager.getInstance().save(config);
                connection = app.connect(config, true, ConnectionOperation.CONNECT);
            }
            pump();
        }

        /** The collection's node in the server tree, read again from the server. */
        public CollectionTarget collection(String database, String collection) {
            ProjectNode project = window.getTreePanel().findProjectNode(connection);
            project.refreshNode();
            return project.findDatabase(database).findCollection(collection);
        }

        /** Selects the node in the server tree, as a click does. */
        public void select(ConnectionTab node) {
            window.getTreePanel().getTreeViewer().refresh();
            window.getTreePanel().selectNode(node, false);
            pump();
            if (!window.getTreePanel().getSelectedNodes().contains(node)) {
                throw new AssertionError("Not selected: " + node);
            }
        }

        @Override
        public void close() {
            if (connection != null) {
                connection.close();
            }
            shell.dispose();
            pump();
        }
    }

    public static Shell shell() {
        Shell shell = new Shell(Display.getDefault());
        shell.setSize(1000, 700);
        shell.setLayout(new org.eclipse.swt.layout.FillLayout());
        return shell;
    }

    public static void pump() {
        Display display = Display.getDefault();
        while (display.readAndDispatch()) {
        }
    }

    /** Runs UI events until the condition holds or the time is up; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        Display display = Display.getDefault();
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return condition.getAsBoolean();
    }

    /**
     * Acts on the next shell whose title starts with the prefix once it is open (a modal dialog's loop runs the
     * action); after 10 s without such a shell the newest one is closed, so no test hangs.
     */
    public static void whenShellOpens(String titlePrefix, Consumer<Shell> action) {
        Display display = Display.getDefault();
        long end = System.currentTimeMillis() + 10_000;
        Runnable[] poll = new Runnable[1];
        poll[0] = () -> {
            Shell found = Arrays.stream(display.getShells()).filter(s -> !s.isDisposed() && s.isVisible()
                    && s.getText().startsWith(titlePrefix)).findFirst().orElse(null);
            if (found != null) {
                action.accept(found);
            } else if (System.currentTimeMillis() < end) {
                display.timerExec(20, poll[0]);
            } else {
                Shell[] shells = display.getShells();
                if (shells.length > 0) {
                    shells[shells.length - 1].close();
                }
            }
        };
        display.timerExec(20, poll[0]);
    }

    /**
     * Answers "OK" to every "Feature not available" licence prompt until the returned runnable is run (the
     * licence check stays in force: the prompt is declined, as a user without the edition does). Some views ask on
     * every selection change even after the check that opened them.
     */
    public static Runnable declineLicencePrompts() {
        Display display = Display.getDefault();
        boolean[] stopped = new boolean[1];
        Runnable[] poll = new Runnable[1];
        poll[0] = () -> {
            if (stopped[0]) {
                return;
            }
            for (Shell shell : display.getShells()) {
                if (!shell.isDisposed() && shell.isVisible() && "Feature not available".equals(shell.getText())) {
                    press(shell, "OK");
                }
            }
            display.timerExec(20, poll[0]);
        };
        display.timerExec(20, poll[0]);
        return () -> stopped[0] = true;
    }

    /** Runs the action once the condition holds (checked from the UI loop every 20 ms, for 10 s at most). */
    public static void when(BooleanSupplier condition, Runnable action) {
        Display display = Display.getDefault();
        long end = System.currentTimeMillis() + 10_000;
        Runnable[] poll = new Runnable[1];
        poll[0] = () -> {
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                action.run();
            } else {
                display.timerExec(20, poll[0]);
            }
        };
        display.timerExec(20, poll[0]);
    }

    /** Shows the control's pop-up menu and selects its item with this text. */
    public static void selectMenuItem(Control control, String text) {
        org.eclipse.swt.widgets.Menu menu = control.getMenu();
        menu.notifyListeners(SWT.Show, new org.eclipse.swt.widgets.Event());
        for (org.eclipse.swt.widgets.MenuItem item : menu.getItems()) {
            if (item.getText().replace("&", "").equals(text)) {
                item.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
                return;
            }
        }
        throw new AssertionError("No menu item " + text);
    }

    /** The first control of the type under the composite (depth first) that passes the test. */
    public static <T extends Control> T find(Composite root, Class<T> type, java.util.function.Predicate<T> test) {
        for (Control child : root.getChildren()) {
            if (type.isInstance(child) && test.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Composite composite) {
                T found = find(composite, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** All controls of the type under the composite, depth first. */
    public static <T extends Control> java.util.List<T> findAll(Composite root, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<>();
        for (Control child : root.getChildren()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Composite composite) {
                found.addAll(findAll(composite, type));
            }
        }
        return found;
    }

    /** The text of all labels under the composite, joined by new lines (what a message dialog says). */
    public static String labels(Composite root) {
        StringBuilder text = new StringBuilder();
        for (org.eclipse.swt.widgets.Label label : findAll(root, org.eclipse.swt.widgets.Label.class)) {
            text.append(label.getText()).append('\n');
        }
        return text.toString();
    }

    /** Presses the push button with this text (mnemonics ignored). */
    public static void press(Composite root, String text) {
        Button button = find(root, Button.class, b -> b.getText().replace("&", "").equals(text));
        if (button == null) {
            throw new AssertionError("No button " + text);
        }
        button.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
    }
}
