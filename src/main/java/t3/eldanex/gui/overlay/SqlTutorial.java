/*
 * Runs a single, shared tip tour for the SQL query tool, with numbered steps 0 to 3 before
 * finalStep. Each show method returns unless the inherited step counter matches its index and the
 * tour is still open. It then sets the tip text and outlines its target control in display
 * coordinates with a one-pixel margin. The welcome and final steps center the tip over the parent
 * shell with Anchor.NONE. Only the welcome step calls openWindows, and only the final step also
 * calls tipWindow.resizeShell after showing.
 */
package t3.eldanex.gui.overlay;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

import app.utils.AppConfig;
import t3.utils.swt.SwtUtils;
import t3.utils.gui.icons.IconKey;

public class SqlTutorial extends TipPopupBase {

    private static SqlTutorial instance;

    /**
     * The first call fixes the instance and its parent; getInstance is null until then.
     */
    public static void initialize(Shell parent) {
        if (instance == null) {
            instance = new SqlTutorial(parent);
        }
    }

    public static SqlTutorial getInstance() {
        return instance;
    }

    private SqlTutorial(Shell parent) {
        super(parent, 4, IconKey.GlobalToolBarSQL, "Start querying", "Welcome to the SQL Query tool",
            AppConfig.SQL_TUTORIAL.getValue());
    }

    public void showWelcomeStep() {
        if (getStep() != 0 || closed) {
            return;
        }
        SwtUtils.runOnDisplay(() -> {
            openWindows();
            tipWindow.setTitle("Welcome to the SQL Query tool");
            tipWindow.setMessage(
                "Write queries using familiar SQL syntax to browse and manage your MongoDB database.");
            final Rectangle pb = parentShell.getBounds();
            // Centers the tip: parent (100, 50, 800, 600) with a 300x200 tip gives (350, 250, 300,
            // 200). positionTip gets only the 1x1 center point.
            final Rectangle r = new Rectangle(pb.x + pb.width / 2 - tipWindow.width / 2, pb.y + pb.height / 2 - tipWindow.height / 2,
                tipWindow.width, tipWindow.height);
            positionTip(new Rectangle(pb.x + pb.width / 2, pb.y + pb.height / 2, 1, 1));
            showAt(r, Anchor.NONE);
        });
    }

    public void showEditorStep(Composite editor) {
        if (getStep() != 1 || closed) {
            return;
        }
        tipWindow.setTitle("Write your SQL statements");
        tipWindow.setMessage(
            "If you're new to MongoDB but are familiar with SQL, the SQL editor translates SQL into MongoDB " +
                "queries. Get autocompletion, formatting options, and a syntax guide at a glance.");
        SwtUtils.runOnControl(editor, (Runnable) () -> {
            final Point loc = editor.toDisplay(0, 0);
            final Rectangle bounds = editor.getBounds();
            // One pixel of margin around the editor: origin (10, 20) and size 200x30 give (9, 19,
            // 202, 32).
            final Rectangle r = new Rectangle(loc.x - 1, loc.y - 1, bounds.width + 2, bounds.height + 2);
            positionTip(r);
            showAt(r, Anchor.BOTTOM);
        });
    }

    public void showRunStep(ToolBar runToolBar) {
        if (getStep() != 2 || closed) {
            return;
        }
        tipWindow.setTitle("Run, save, and manage your statements");
        tipWindow.setMessage(
            "Run your SQL queries, save, and load your most used queries. Please note, you can only run " +
                "one SQL query at a time.");
        SwtUtils.runOnControl(runToolBar, (Runnable) () -> {
            final Point loc = runToolBar.toDisplay(0, 0);
            // Uses the toolbar's own bounds, unlike the collection tour, which sums item widths.
            final Rectangle bounds = runToolBar.getBounds();
            final Rectangle r = new Rectangle(loc.x - 1, loc.y - 1, bounds.width + 2, bounds.height + 2);
            positionTip(r);
            showAt(r, Anchor.BOTTOM);
        });
    }

    public void showResultsStep(Composite resultsComposite) {
        if (getStep() != 3 || closed) {
            return;
        }
        tipWindow.setTitle("Explore the results");
        tipWindow.setMessage(
            "Explore your data, see how it’s parsed into MongoDB query format, and export ready " +
                "to use code in multiple scripting languages.");
        SwtUtils.runOnControl(resultsComposite, (Runnable) () -> {
            final Point loc = resultsComposite.toDisplay(0, 0);
            final Rectangle bounds = resultsComposite.getBounds();
            final Rectangle r = new Rectangle(loc.x - 1, loc.y - 1, bounds.width + 2, bounds.height + 2);
            positionTip(r);
            showAt(r, Anchor.TOP);
        });
    }

    public void showFinalStep() {
        // Compared against the inherited finalStep value, not a literal index.
        if (getStep() != finalStep || closed) {
            return;
        }
        SwtUtils.runOnDisplay(() -> {
            tipWindow.setTitle("All set!");
            tipWindow.setMessage(
                "You are ready to query your MongoDB database using SQL syntax. Learn more " +
                    "about how to use this tool in our Knowledge Base.");
            final Rectangle pb = parentShell.getBounds();
            final Rectangle r = new Rectangle(pb.x + pb.width / 2 - tipWindow.width / 2,
                pb.y + pb.height / 2 - tipWindow.height / 2, tipWindow.width, tipWindow.height);
            positionTip(new Rectangle(pb.x + pb.width / 2, pb.y + pb.height / 2, 1, 1));
            showAt(r, Anchor.NONE);
            // Runs after showAt, once the final text and position are set.
            tipWindow.resizeShell();
        });
    }

    @Override
    public ShellType getKind() {
        return ShellType.SQL;
    }
}
