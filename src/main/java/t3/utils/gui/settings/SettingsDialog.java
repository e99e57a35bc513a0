package t3.utils.gui.settings;

/** TODO */
public class SettingsDialog {
}
