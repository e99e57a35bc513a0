package t3.eldanex.gui.importer;

/** TODO */
public class SettingsImporter {
}
