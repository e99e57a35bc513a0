/*
 * Static helpers the global AI helper composite calls while it builds itself. They lay out its
 * content area, make the header from the configured model name, and supply the bar background from
 * the theme. They also register the composite's state and hook tab tracking onto the main window's
 * tab folder. initLibrary only constructs a PasswordConversionHandler and relies on that
 * constructor to register the saved-state type.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import t3.mcp.tabs.TabFolderHost;

import app.utils.gui.ColorUtils;
import t3.utils.gui.theming.Theme;
import t3.utils.settings.stores.AiPreferences;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * Building blocks of the global AI helper panel.
 */
final class ComponentHelper {
    private ComponentHelper() {
    }

    /** Registers the helper's saved-state type, so a saved state can be read back before a helper exists. */
    static void initLibrary() {
        new PasswordConversionHandler();
    }

    /** Lays the helper out and makes the area its parts go into. */
    static Composite createContentArea(GlobalAiHelpComposite owner) {
        owner.applyLayout();
        Composite area = new Composite(owner, SWT.NONE);
        area.setLayout(GridLayoutBuilder.create().columns(1).margins(0, 0).spacing(0, 0).build());
        area.setLayoutData(GridDataBuilder.create().grab(true, true).build());
        area.setBackground(showPanel());
        return area;
    }

    /** The header text: the title and the model in use. */
    static TreeSectionBuilder createHeaderBar(String title) {
        return new TreeSectionBuilder(title, AiPreferences.getInstance().getModelName());
    }

    /** The conversation bar was shown or hidden. */
    static void bindShell(Boolean visible) {
        // Null counts as hidden, since only Boolean.TRUE logs "shown".
        Logger.trace("AI helper conversation bar {}", Boolean.TRUE.equals(visible) ? "shown" : "hidden");
    }

    /** The background of the helper's bars. */
    static Color showPanel() {
        // When the theme defines no primary-background color, a light grey of RGB 243, 243, 243 is
        // used.
        return Theme.get("primary-background", ColorUtils.rgb(243, 243, 243));
    }

    /**
     * Registers the helper so its state is saved with the session, and has the main window's tabs tracked so the
     * helper's context can follow the active tab.
     */
    static void attachToHost(GlobalAiHelpComposite owner) {
        owner.registerState();
        AppWindow window = AppWindow.getInstance();
        // With no main window or no tab folder, tab tracking is skipped, while the state
        // registration above still happens.
        if (window != null && window.getTabFolder() != null) {
            TabFolderHost.install(window.getTabFolder());
        }
    }
}
