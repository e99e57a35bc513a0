package t3.utils.gui.theming;

/** TODO */
public class ThemeManager {
}
