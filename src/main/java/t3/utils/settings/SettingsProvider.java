package t3.utils.settings;

/** TODO */
public class SettingsProvider {
}
