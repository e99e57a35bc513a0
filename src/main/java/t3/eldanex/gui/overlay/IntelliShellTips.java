/*
 * A singleton guided tour for the scripting shell that walks through steps 0 to 5 plus a final
 * step 6. Each show method runs only when the tip window reports that method's step and the tour
 * is not closed. On the UI thread it sets the tip text, builds a highlight rectangle in display
 * coordinates, calls positionTip to cut that area out of the dimming overlay, then calls showAt to
 * place the tip and its shadow. Only showWelcomeTip opens the windows, so it has to run before any
 * other step can appear, and initialize must run before getInstance returns anything but null.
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

public class IntelliShellTips extends TipPopupBase {
    /**
     * Stays null until initialize runs; later initialize calls keep the first instance and ignore
     * their parent shell.
     */
    private static IntelliShellTips instance;

    public static void initialize(Shell parentShell) {
        if (IntelliShellTips.instance == null) {
            instance = new IntelliShellTips(parentShell);
        }
    }

    public static IntelliShellTips getInstance() {
        return IntelliShellTips.instance;
    }

    private IntelliShellTips(Shell parentShell) {
        // Passes 6 as the final step, so showFinalTip runs at step 6 while the other show methods
        // cover steps 0 to 5.
        super(parentShell, 6, IconKey.GlobalToolBarIntelliShell, "Start scripting", 
            "Welcome to IntelliShell", AppConfig.INSTANCE.getIntelliShellTourUrl());
    }

    @Override
    public ShellType getKind() {
        return ShellType.INTELLISHELL;
    }

    public void showWelcomeTip() {
        // Returns silently when the tour is on another step or was closed, so callers may invoke
        // it repeatedly.
        if (getStep() != 0 || closed) return;
        SwtUtils.runInUiThread(() -> {
            // Opens the overlay, shadow and tip windows; the started flag in the base makes repeat
            // calls do nothing.
            openWindows();
            tipWindow.setTitle("Welcome to IntelliShell");
            tipWindow.setMessage("Learn how to master the most powerful custom MongoDB shell in five short steps.");

            Rectangle bounds = parentShell.getBounds();
            // Centers the tip on the parent: for a parent at x 100 with width 1000 and a tip width
            // of 400, x is 100 + 500 - 200 = 400.
            Rectangle tipLocation = new Rectangle(
                bounds.x + bounds.width / 2 - tipWindow.width / 2,
                bounds.y + bounds.height / 2 - tipWindow.height / 2,
                tipWindow.width,
                tipWindow.height
            );
            int padding = 1;
            // A 1 by 1 hole at the parent's center leaves almost the whole parent dimmed while the
            // tip sits centered with no anchor.
            positionTip(new Rectangle(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2, padding, padding));
            showAt(tipLocation, Anchor.NONE);
        });
    }
    public void showWriteScriptsTip(Composite targetEditor) {
        if (getStep() != 1 || closed) return;
        SwtUtils.runInUiThread(() -> {
            tipWindow.setTitle("Write powerful scripts");
            tipWindow.setMessage("Create powerful scripts to browse and edit the data stored in your MongoDB database. Formatting options, powerful autocompletion, and a syntax guide to get you started are available at a glance.");

            // toDisplay gives the editor's top-left in screen coordinates; getBounds is used only
            // for its size, since its origin is relative to the editor's parent.
            Point origin = targetEditor.toDisplay(0, 0);
            Rectangle bounds = targetEditor.getBounds();
            int padding = 1;
            // Grows the highlight by one pixel on every side: a 300 by 200 editor at screen 50,80
            // gives 49,79 with size 302 by 202.
            Rectangle area = new Rectangle(
                origin.x - padding,
                origin.y - padding,
                bounds.width + padding*2,
                bounds.height + padding*2
            );

            positionTip(area);
            showAt(area, Anchor.BOTTOM);
        });
    }
    public void showQueryBuilderTip(ToolBar mainToolBar, ToolItem queryBuilderItem) {
        if (getStep() != 2 || closed) return;
        SwtUtils.runInUiThread(() -> {
            tipWindow.setTitle("Create powerful scripts in a visual way");
            tipWindow.setMessage("Visual Query Builder helps you to create complex scripts in minutes.");

            // Item bounds are relative to the toolbar, so the item's x is added to the toolbar's
            // screen origin to find the button on screen.
            Point origin = mainToolBar.toDisplay(0, 0);
            Rectangle bounds = queryBuilderItem.getBounds();
            int padding = 1;
            Rectangle area = new Rectangle(
                origin.x + bounds.x - padding,
                origin.y - padding, 
                bounds.width - padding*2,
                bounds.height + padding*2
            );

            positionTip(area);
            showAt(area, Anchor.BOTTOM_RIGHT);
        });
    }
    public void showGenerateTip(ToolBar mainToolBar, ToolItem chatToolItem) {
        if (getStep() != 3 || closed) return;
        SwtUtils.runInUiThread(() -> {
            tipWindow.setTitle("Automatically generate scripts using natural language");
            tipWindow.setMessage("Leverage the power of OpenAI’s GPT technology to automatically generate the code you need using natural language.");

            Point origin = mainToolBar.toDisplay(0, 0);
            Rectangle bounds = chatToolItem.getBounds();
            int padding = 1;
            Rectangle area = new Rectangle(
                origin.x + bounds.x - padding,
                origin.y - padding, 
                bounds.width,
                bounds.height + padding*2
            );

            positionTip(area);
            showAt(area, Anchor.BOTTOM_RIGHT);
        });
    }

    public void showRunTip(ToolBar mainToolBar) {
        if (getStep() != 4 || closed) return;
        SwtUtils.runInUiThread(() -> {
            tipWindow.setTitle("Run, save, and manage your scripts");
            tipWindow.setMessage("Run your scripts, save, and load your most used scripts. Query Assist augments your queries and allows for much better management of the results.");

            // Highlights the whole toolbar, with the same one-pixel padding as the editor step.
            Point origin = mainToolBar.toDisplay(0, 0);
            Rectangle bounds = mainToolBar.getBounds();
            int padding = 1;
            Rectangle area = new Rectangle(
                origin.x - padding,
                origin.y - padding, 
                bounds.width + padding*2,
                bounds.height + padding*2
            );

            positionTip(area);
            showAt(area, Anchor.BOTTOM);
        });
    }
    public void showExploreTip(Composite resultsArea) {
        if (getStep() != 5 || closed) return;
        SwtUtils.runInUiThread(() -> {
            tipWindow.setTitle("Explore the results");
            tipWindow.setMessage("Explore the data returned by the MongoDB Shell. By running your queries with Query Assist, get an enhanced view of your data in table, tree, and JSON format.");

            // Uses the same padded-rectangle computation as the editor step, applied to the
            // results area.
            Point origin = resultsArea.toDisplay(0, 0);
            Rectangle bounds = resultsArea.getBounds();
            int padding = 1;
            Rectangle area = new Rectangle(
                origin.x - padding,
                origin.y - padding, 
                bounds.width + padding*2,
                bounds.height + padding*2
            );

            positionTip(area);
            showAt(area, Anchor.TOP);
        });
    }

    public void showFinalTip() {
        // Compares against finalStep from the base rather than a literal, so it fires at whatever
        // step count the constructor passed.
        if (getStep() != finalStep || closed) return;
        SwtUtils.runInUiThread(() -> {
            tipWindow.setTitle("All set!");
            tipWindow.setMessage("You are ready to start writing scripts. Learn more about how to use this tool in our Knowledge Base.");

            Rectangle bounds = parentShell.getBounds();
            Rectangle tipLocation = new Rectangle(
                bounds.x + bounds.width / 2 - tipWindow.width / 2,
                bounds.y + bounds.height / 2 - tipWindow.height / 2,
                tipWindow.width,
                tipWindow.height
            );
            int padding = 1;
            // Uses the same centered layout as the welcome tip, but the windows are already open
            // from step 0.
            positionTip(new Rectangle(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2, padding, padding));
            showAt(tipLocation, Anchor.NONE);
        });
    }
}
