/*
 * Theme controller that passes the name dark to ThemeController.
 */
package t3.utils.gui.icons;

/** Icon theme for the dark UI theme: icons drawn for dark backgrounds. */
public class DarkThemeController extends ThemeController {

    public DarkThemeController() {
        super("dark");
    }
}
