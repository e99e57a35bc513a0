package t3.utils.gui.dialogs.prefs;

public abstract class BasePage {
}
