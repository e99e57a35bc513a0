package app.eldanex.gui;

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
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

import com.mongodb.client.MongoDatabase;

import app.utils.connman.Connection;
import standin.mongo.MongoStandIn;
import t3.eldanex.mongodb.app.AppConnections;

/**
 * Test support for the collection, query-builder, shell and GridFS tabs, on {@link StandInWindow}: the tab-side
 * steps (open the selected tree node, type into a field and press Enter, answer dialogs in turn) with the
 * kit's window, widgets and event loop.
 */
public final class MongoTabsFixture implements AutoCloseable {

    private final StandInWindow kit;
    public final MongoStandIn server;
    public final Shell shell;
    public final AppWindow window;
    public final AppConnections app;
    public final Connection connection;

    private MongoTabsFixture(StandInWindow kit) {
        this.kit = kit;
        server = kit.server;
        shell = kit.shell;
        window = kit.window;
        app = kit.app;
        connection = kit.connection;
    }

    public static void useTempHome() throws Exception {
        StandInWindow.useTempHome();
    }

    public static MongoTabsFixture open() {
        return new MongoTabsFixture(StandInWindow.open());
    }

    /** See {@link StandInWindow#selectInTree}. */
    public <T> T selectInTree(java.util.function.Function<t3.utils.tree.ProjectNode, T> finder) {
        return kit.selectInTree(finder);
    }

    /** A double-click (or Enter) on the selected tree node. */
    public void openSelectedInTree() {
        window.getTreePanel().getTree().notifyListeners(SWT.DefaultSelection, new Event());
        pump();
    }

    public MongoDatabase db(String name) {
        return connection.getDatabase(name);
    }

    public static void pump() {
        StandInWindow.pump(Display.getDefault());
    }

    public static boolean waitFor(BooleanSupplier condition, long millis) {
        return StandInWindow.waitFor(Display.getDefault(), condition, millis);
    }

    /** The controls of the type under the root, in tree order. */
    public static <T extends Control> List<T> find(Control root, Class<T> type, Predicate<T> filter) {
        return StandInWindow.findAll((Composite) root, type, filter);
    }

    public static <T extends Control> T findOne(Control root, Class<T> type, Predicate<T> filter) {
        List<T> found = find(root, type, filter);
        if (found.isEmpty()) {
            throw new AssertionError("No " + type.getSimpleName() + " found under " + root);
        }
        return found.get(0);
    }

    /** The text field that follows the label with this text. */
    public static Text field(Control root, String label) {
        return StandInWindow.after((Composite) root, label, Text.class);
    }

    public static Button button(Control root, String text) {
        return findOne(root, Button.class, b -> text.equals(b.getText()));
    }

    public static ToolItem toolItem(Control root, String text) {
        return StandInWindow.toolItem((Composite) root, text);
    }

    public static void click(Widget widget) {
        StandInWindow.click(widget);
    }

    /** Types the text into the field and presses Enter. */
    public static void enter(Text text, String value) {
        text.setText(value);
        text.notifyListeners(SWT.DefaultSelection, new Event());
        pump();
    }

    /**
     * Runs the action, which opens modal dialogs one after the other and waits for them; each answer acts
     * on the next dialog that opens (it gets the dialog's shell). Fails if fewer dialogs appeared.
     */
    @SafeVarargs
    @SuppressWarnings("unchecked")
    public static void answering(Shell parent, Runnable action, java.util.function.Consumer<Shell>... answers) {
        int[] answered = {0};
        java.util.function.Consumer<Shell>[] counted = java.util.Arrays.stream(answers)
                .map(answer -> (java.util.function.Consumer<Shell>) dialog -> {
                    answered[0]++;
                    answer.accept(dialog);
                }).toArray(java.util.function.Consumer[]::new);
        StandInWindow.withDialogs(parent.getDisplay(), () -> {
            action.run();
            waitFor(() -> answered[0] >= answers.length, 5000);
        }, counted);
        if (answered[0] < answers.length) {
            throw new AssertionError((answers.length - answered[0]) + " dialog(s) did not appear");
        }
    }

    public static void contextMenu(Control control, String item) {
        StandInWindow.contextMenu(control, item);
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
        kit.close();
    }
}
