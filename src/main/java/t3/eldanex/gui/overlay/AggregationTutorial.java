/*
 * Runs a single, shared step-by-step tip tour for the aggregation editor. Each show method acts
 * only when the inherited step counter equals its own index (0 to 4, then finalStep) and the tour
 * is not closed. It sets the tip text, frames the target control in screen coordinates with a
 * small margin, and shows the tip at an anchor. The welcome and final steps instead center the tip
 * over the parent shell with Anchor.NONE, and the welcome step is the only one that calls
 * openWindows. After closing, the tour starts the aggregation in-app tutorial for the selected
 * tab's content when there is any.
 */
package t3.eldanex.gui.overlay;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import app.eldanex.gui.AppWindow;
import app.utils.AppConfig;
import t3.utils.swt.PipelineBar;
import t3.utils.swt.SwtUtils;
import t3.utils.tutorial.InAppTutorial;
import t3.utils.gui.icons.IconKey;

public class AggregationTutorial extends TipPopupBase {

    private static AggregationTutorial instance;

    /**
     * Creates the instance only once: later calls keep the first parent shell, and getInstance
     * returns null until this has run.
     */
    public static void initialize(Shell parent) {
        if (instance == null) {
            instance = new AggregationTutorial(parent);
        }
    }

    public static AggregationTutorial getInstance() {
        return instance;
    }

    @Override
    public void close() {
        // A repeated close returns here, so the follow-up tutorial is not started a second time.
        if (closed) {
            return;
        }
        super.close();
        // Every link of the tab-folder chain is null-checked. If there is no selected tab content,
        // the follow-up tutorial is skipped and the tour simply closes.
        if (AppWindow.getInstance().getTabFolder() != null &&
            AppWindow.getInstance().getTabFolder().getSelectedTab() != null &&
            AppWindow.getInstance().getTabFolder().getSelectedTab().getContent() != null) {
            InAppTutorial.AGGREGATION.getInAppTutorial(AppWindow.getInstance().getTabFolder().getSelectedTab().getContent());
        }
    }

    private AggregationTutorial(Shell parent) {
        super(parent, 5, IconKey.GlobalToolBarAggregation, "Get started", "Welcome to the Aggregation Editor",
            AppConfig.AGGREGATION_TUTORIAL.getValue());
    }

    public void showWelcomeStep() {
        if (getStep() != 0 || closed) {
            return;
        }
        SwtUtils.runOnDisplay(() -> {
            openWindows();
            tipWindow.setTitle("Welcome to the Aggregation Editor");
            tipWindow.setMessage("Learn to write complex aggregate queries with greater confidence and accuracy in just 4 steps.");
            final Rectangle pb = parentShell.getBounds();
            // Centers the tip over the parent. Parent bounds (100, 50, 800, 600) and a 300x200 tip
            // give r = (350, 250, 300, 200). positionTip instead gets a 1x1 rectangle at the
            // parent's center.
            final Rectangle r = new Rectangle(pb.x + pb.width / 2 - tipWindow.width / 2,
                pb.y + pb.height / 2 - tipWindow.height / 2, tipWindow.width, tipWindow.height);
            positionTip(new Rectangle(pb.x + pb.width / 2, pb.y + pb.height / 2, 1, 1));
            showAt(r, Anchor.NONE);
        });
    }

    public void showOperatorStep(Composite operatorBar) {
        if (getStep() != 1 || closed) {
            return;
        }
        tipWindow.setTitle("Set the operator and write your query");
        tipWindow.setMessage(
            "Select the stage operator and create queries that benefit from powerful autocompletion " +
                "and advanced editing options. A guide to get you started is available at a glance.");
        SwtUtils.runOnControl(operatorBar, (Runnable) () -> {
            final Point loc = operatorBar.toDisplay(0, 0);
            final Rectangle bounds = operatorBar.getBounds();
            // Converts the bar's origin to display coordinates and widens the box by one pixel on
            // each side. An origin of (10, 20) and a 200x30 bar give (9, 19, 202, 32).
            final Rectangle r = new Rectangle(loc.x - 1, loc.y - 1, bounds.width + 2, bounds.height + 2);
            positionTip(r);
            showAt(r, Anchor.BOTTOM);
        });
    }

    public void showDebugStep(Composite debugBar) {
        if (getStep() != 2 || closed) {
            return;
        }
        tipWindow.setTitle("Make debugging easy");
        tipWindow.setMessage("Check the input and output of each stage, so that you’re sure your MongoDB aggregation query is on track.");
        SwtUtils.runOnControl(debugBar, (Runnable) () -> {
            final Point loc = debugBar.toDisplay(0, 0);
            final Rectangle bounds = debugBar.getBounds();
            final Rectangle r = new Rectangle(loc.x - 1, loc.y - 1, bounds.width + 2, bounds.height + 2);
            positionTip(r);
            showAt(r, Anchor.TOP);
        });
    }

    // Highlights the pipeline up to the right edge of its last item
    public void showPipelineStep(PipelineBar pipeline) {
        if (getStep() != 3 || closed) {
            return;
        }
        tipWindow.setTitle("Get the full picture");
        tipWindow.setMessage(
            "Get a full overview of the pipeline you are building. Manage queries one stage at a time, " +
                "see how they are processed in that stage, and export your aggregation in multiple scripting languages.");
        SwtUtils.runOnControl(pipeline, (Runnable) () -> {
            final Point loc = pipeline.toDisplay(0, 0);
            // Width is measured to the last item's right edge, not the bar's full width. With the
            // last item at x 400 and width 80, the box is 483 wide and begins one pixel left of
            // the bar.
            final Rectangle bounds = pipeline.getItem(pipeline.getItemCount() - 1).getBounds();
            final Rectangle r = new Rectangle(loc.x - 1, loc.y - 1, bounds.x + bounds.width + 3,
                bounds.height + 2);
            positionTip(r);
            showAt(r, Anchor.BOTTOM);
        });
    }

    public void showRunStep(Composite runBar) {
        if (getStep() != 4 || closed) {
            return;
        }
        tipWindow.setTitle("Run and manage your aggregation");
        tipWindow.setMessage("Run and manage your pipeline, save, and load your most used queries.");
        SwtUtils.runOnControl(runBar, (Runnable) () -> {
            final Point loc = runBar.toDisplay(0, 0);
            final Rectangle bounds = runBar.getBounds();
            final Rectangle r = new Rectangle(loc.x - 1, loc.y - 1, bounds.width + 2, bounds.height + 2);
            positionTip(r);
            showAt(r, Anchor.BOTTOM);
        });
    }

    public void showFinalStep() {
        // Unlike the numbered steps, this compares against the inherited finalStep value instead
        // of a literal index.
        if (getStep() != finalStep || closed) {
            return;
        }
        SwtUtils.runOnDisplay(() -> {
            tipWindow.setTitle("All set!");
            tipWindow.setMessage("You are ready to master aggregate queries. Learn more about how to use this tool in our Knowledge Base.");
            final Rectangle pb = parentShell.getBounds();
            final Rectangle r = new Rectangle(pb.x + pb.width / 2 - tipWindow.width / 2,
                pb.y + pb.height / 2 - tipWindow.height / 2, tipWindow.width, tipWindow.height);
            positionTip(new Rectangle(pb.x + pb.width / 2, pb.y + pb.height / 2, 1, 1));
            showAt(r, Anchor.NONE);
        });
    }

    @Override
    public ShellType getKind() {
        return ShellType.AGGREGATION;
    }
}
