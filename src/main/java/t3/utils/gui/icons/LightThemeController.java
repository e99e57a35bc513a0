/*
 * An icon theme using the default light folder, so enabling it leaves lookups unchanged.
 */
package t3.utils.gui.icons;

/** Icon theme for the light UI theme: the default icons. */
public class LightThemeController extends ThemeController {

    public LightThemeController() {
        super(IconRegistry.DEFAULT_VARIANT);
    }
}
