/*
 * Runs a single, shared step-by-step tip tour for the collection viewer. Each show method acts
 * only when the inherited step counter equals its index (0 to 4, then finalStep) and the tour is
 * not closed. It sets the tip text, frames its control in display coordinates, and shows the tip
 * at a per-step anchor. The welcome and final steps center the tip over the parent shell instead,
 * and only the welcome step calls openWindows. The toolbar step measures its box from the
 * toolbar's items, not from the toolbar's bounds.
 */
package t3.eldanex.gui.overlay;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.utils.AppConfig;
import t3.utils.swt.SwtUtils;
import t3.utils.gui.icons.IconKey;

public class CollectionTutorial extends TipPopupBase {

    private static CollectionTutorial instance;

    /**
     * Only the first call creates the instance; later parents are ignored, and getInstance returns
     * null before any call.
     */
    public static void initialize(Shell parent) {
        if (instance == null) {
            instance = new CollectionTutorial(parent);
        }
    }

    public static CollectionTutorial getInstance() {
        return instance;
    }

    private CollectionTutorial(Shell parent) {
        super(parent, 5, IconKey.GlobalToolBarCollection, "Start querying", "Welcome to the Collection Viewer",
            AppConfig.COLLECTION_TUTORIAL.getValue());
    }

    public void showWelcomeStep() {
        if (getStep() != 0 || closed) {
            return;
        }
        SwtUtils.runOnDisplay(() -> {
            openWindows();
            tipWindow.setTitle("Welcome to the Collection Viewer");
            tipWindow.setMessage("Learn how to explore collections and manage your data in four short steps.");
            final Rectangle pb = parentShell.getBounds();
            // Centers the tip over the parent. Parent (0, 0, 1000, 700) and a 400x150 tip give r =
            // (300, 275, 400, 150). positionTip gets the 1x1 center point instead.
            final Rectangle r = new Rectangle(pb.x + pb.width / 2 - tipWindow.width / 2,
                pb.y + pb.height / 2 - tipWindow.height / 2, tipWindow.width, tipWindow.height);
            positionTip(new Rectangle(pb.x + pb.width / 2, pb.y + pb.height / 2, 1, 1));
            showAt(r, Anchor.NONE);
        });
    }

    public void showFilterStep(Composite filterBar) {
        if (getStep() != 1 || closed) {
            return;
        }
        tipWindow.setTitle("Filter your data");
        tipWindow.setMessage(
            "Browse the entire collection, or write your own query to filter the data you need. " +
                "Custom JavaScript and parameters are supported for advanced use.");
        SwtUtils.runOnControl(filterBar, (Runnable) () -> {
            final Point loc = filterBar.toDisplay(0, 0);
            final Rectangle bounds = filterBar.getBounds();
            // A one-pixel margin on each side: origin (10, 20) and size 200x30 become (9, 19, 202,
            // 32).
            final Rectangle r = new Rectangle(loc.x - 1, loc.y - 1, bounds.width + 2, bounds.height + 2);
            positionTip(r);
            showAt(r, Anchor.BOTTOM);
        });
    }

    public void showQueryBuilderStep(Composite qbBar) {
        if (getStep() != 2 || closed) {
            return;
        }
        tipWindow.setTitle("Create and run complex queries in minutes");
        tipWindow.setMessage("Visual Query Builder helps you to create complex queries in minutes.");
        SwtUtils.runOnControl(qbBar, (Runnable) () -> {
            final Point loc = qbBar.toDisplay(0, 0);
            final Rectangle bounds = qbBar.getBounds();
            // Unlike the other steps, width is not widened here, and the anchor is BOTTOM_RIGHT.
            final Rectangle r = new Rectangle(loc.x - 1, loc.y - 1, bounds.width, bounds.height + 2);
            positionTip(r);
            showAt(r, Anchor.BOTTOM_RIGHT);
        });
    }

    public void showRunToolbarStep(ToolBar runToolBar) {
        if (getStep() != 3 || closed) {
            return;
        }
        tipWindow.setTitle("Run, save, and manage your queries");
        tipWindow.setMessage(
            "Run your queries, save, and load your most used queries, and copy and paste them for use in other tools.");
        SwtUtils.runOnControl(runToolBar, (Runnable) () -> {
            final Point loc = runToolBar.toDisplay(0, 0);
            final int height = runToolBar.getBounds().height;
            // Width is the sum of the item widths rather than the toolbar bounds, so space after
            // the items is left out. Three 24-pixel items give 72, which becomes 74 with margins.
            int width = 0;
            final ToolItem[] items = runToolBar.getItems();
            for (ToolItem item : items) {
                width += item.getBounds().width;
            }
            final Rectangle r = new Rectangle(loc.x - 1, loc.y - 1, width + 2, height + 2);
            positionTip(r);
            showAt(r, Anchor.BOTTOM);
        });
    }

    public void showResultsStep(Composite resultsComposite) {
        if (getStep() != 4 || closed) {
            return;
        }
        tipWindow.setTitle("Explore the results");
        tipWindow.setMessage(
            "Explore your data and customize the way you browse it. Add data, remove data, or edit data. " +
                "Access data using ready-made code for the most popular scripting languages.");
        SwtUtils.runOnControl(resultsComposite, (Runnable) () -> {
            final Point loc = resultsComposite.toDisplay(0, 0);
            final Rectangle bounds = resultsComposite.getBounds();
            final Rectangle r = new Rectangle(loc.x - 1, loc.y - 1, bounds.width + 2, bounds.height + 2);
            positionTip(r);
            showAt(r, Anchor.TOP);
        });
    }

    public void showFinalStep() {
        // Compared against the inherited finalStep value rather than a literal index.
        if (getStep() != finalStep || closed) {
            return;
        }
        SwtUtils.runOnDisplay(() -> {
            tipWindow.setTitle("All set!");
            tipWindow.setMessage("You are ready to start querying. Learn more about how to use this tool in our Knowledge Base.");
            final Rectangle pb = parentShell.getBounds();
            final Rectangle r = new Rectangle(pb.x + pb.width / 2 - tipWindow.width / 2,
                pb.y + pb.height / 2 - tipWindow.height / 2, tipWindow.width, tipWindow.height);
            positionTip(new Rectangle(pb.x + pb.width / 2, pb.y + pb.height / 2, 1, 1));
            showAt(r, Anchor.NONE);
        });
    }

    @Override
    public ShellType getKind() {
        return ShellType.COLLECTION;
    }
}
