package t3.utils.gui.icons;

public class IconFactory {
}
