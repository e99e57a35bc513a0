package t3.utils.gui.dialogs.settings.pages.colors;

public class ViewConfig {
}
