/*
 * Edits, checks and stores which mongodump and mongorestore connections fall back to, through an
 * IntelliShellPanel. The panel's primary option is the mongodump one and its secondary option the
 * mongorestore one. The tool paths go to the global preferences, and the two options go to the app
 * settings by enum name. option reads one of them back and is public, so other code can resolve
 * the same stored choice.
 */
package t3.utils.gui.auth.prefs;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

import t3.utils.connman.tools.IntelliShellPanel;
import t3.utils.gui.preferences.BasePage;
import t3.utils.gui.preferences.ValidationError;
import t3.utils.prefs.GlobalPreferences;
import t3.utils.settings.AppSettings;
import t3.utils.tools.ToolsOption;
import t3.utils.tools.ToolsSettings;

/**
 * Preferences page for the MongoDB tools (mongodump, mongorestore) that connections use unless
 * they have their own: bundled, from the PATH, or a chosen executable.
 */
public class MongoDbToolsPage extends BasePage {

    /**
     * Settings keys that hold the ToolsOption name for each tool.
     */
    public static final String DUMP_OPTION = "toolsOption.mongodump";
    public static final String RESTORE_OPTION = "toolsOption.mongorestore";

    private IntelliShellPanel toolsPanel;

    public MongoDbToolsPage(Composite parent) {
        super(parent);
    }

    @Override
    protected void createControl(Composite parent) {
        pageControl = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 25;
        pageControl.setLayout(layout);
        toolsPanel = new IntelliShellPanel(pageControl);
        addSearchable(() -> new org.apache.commons.math3.util.Pair<>("mongodump mongorestore MongoDB tools", toolsPanel));
        // Fills the panel from the stored settings as soon as it exists.
        loadSettings();
    }

    @Override
    public ValidationError validate() {
        if (!isCreated()) {
            return null;
        }
        ToolsSettings settings = toolsPanel.getToolsSettings();
        // A custom option needs its path to name an existing regular file; the other options are
        // not checked here.
        if (toolsPanel.getPrimaryToolOption() == ToolsOption.CUSTOM && !isFile(settings.getMongodumpPath())) {
            return new ValidationError("MongoDB Tools", "Please choose an existing mongodump executable.");
        }
        if (toolsPanel.getSecondaryToolOption() == ToolsOption.CUSTOM && !isFile(settings.getMongorestorePath())) {
            return new ValidationError("MongoDB Tools", "Please choose an existing mongorestore executable.");
        }
        return null;
    }

    private static boolean isFile(String path) {
        // Null and blank paths fail before Paths.get is reached; a directory fails too, since it
        // is not a regular file.
        return path != null && !path.isBlank() && Files.isRegularFile(Paths.get(path));
    }

    @Override
    protected void save() {
        GlobalPreferences.getInstance().setToolsSettings(toolsPanel.getToolsSettings());
        // Stored by enum name so that option can turn it back with valueOf.
        AppSettings.getInstance().getPreferences().put(DUMP_OPTION, toolsPanel.getPrimaryToolOption().name());
        AppSettings.getInstance().getPreferences().put(RESTORE_OPTION, toolsPanel.getSecondaryToolOption().name());
    }

    @Override
    protected void loadSettings() {
        toolsPanel.setToolsSettings(GlobalPreferences.getInstance().getToolsSettings());
        toolsPanel.setPrimaryToolOption(option(DUMP_OPTION));
        toolsPanel.setSecondaryToolOption(option(RESTORE_OPTION));
    }

    /** The stored tool option; bundled when none (or an unknown one) is stored. */
    public static ToolsOption option(String key) {
        Set<String> stored = AppSettings.getInstance().getPreferences().get(key);
        if (stored != null && !stored.isEmpty()) {
            try {
                // Only the first stored value is read; a name that no ToolsOption has, e.g. a
                // misspelled one, falls back to BUNDLED just like a missing value.
                return ToolsOption.valueOf(stored.iterator().next());
            } catch (IllegalArgumentException e) {
                return ToolsOption.BUNDLED;
            }
        }
        return ToolsOption.BUNDLED;
    }
}
