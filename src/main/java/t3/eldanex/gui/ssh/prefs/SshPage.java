/*
 * Settings come in and go out along one path each. loadSettings fills the panel from the stored
 * defaults, or from the found config. validate commits the panel's fields and turns a failure into
 * a validation error. save writes the panel's current settings as JSON under KEY.
 * getStoredDefaults is static, so other code reads the same value without creating a page.
 */
package t3.eldanex.gui.ssh.prefs;

import java.util.Set;

import com.google.gson.Gson;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.pmw.tinylog.Logger;

import t3.utils.gui.preferences.BasePage;
import t3.utils.gui.preferences.ValidationError;
import t3.utils.settings.AppSettings;
import t3.utils.ssh.SshConfig;
import t3.utils.ssh.SshPanel;

/**
 * Preferences page for the default SSH tunnel (Advanced Settings &gt; SSH): the SSH server new
 * connections use, edited with the SSH panel of the connection dialog. The settings (without
 * secrets) are kept with the application settings; the page starts from the SSH configuration
 * that was found.
 */
public class SshPage extends BasePage {

    /**
     * Settings key under which the defaults are stored as one JSON string.
     */
    static final String KEY = "ssh.defaults";
    private static final Gson GSON = new Gson();

    private final SshConfig foundConfig;
    private SshPanel panel;

    public SshPage(Composite parent, SshConfig foundConfig) {
        super(parent);
        this.foundConfig = foundConfig;
    }

    /** The stored default SSH settings, or null when none are stored. */
    public static SshConfig getStoredDefaults() {
        // The stored value is a set of strings, and only its first element is read.
        Set<String> stored = AppSettings.getInstance().prefs().get(KEY);
        if (stored == null || stored.isEmpty()) {
            return null;
        }
        try {
            // Unreadable JSON is logged and treated as no stored defaults, so callers fall back to
            // the found config.
            return GSON.fromJson(stored.iterator().next(), SshConfig.class);
        } catch (RuntimeException e) {
            Logger.warn("Stored SSH defaults can't be read: {}", e.getMessage());
            return null;
        }
    }

    @Override
    protected void createControl(Composite parent) {
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 25;
        createContentArea(parent, layout);
        // Registers the intro label for the preferences search; the search text adds "SSH", so
        // searching for that word finds this page.
        addSearchable(() -> {
            Label label = new Label(contentArea, SWT.WRAP);
            String text = "The SSH tunnel new connections use by default.";
            label.setText(text);
            label.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
            return new Pair<>(text + " SSH", label);
        });
        panel = new SshPanel(contentArea);
        panel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        finishContentArea();
        loadSettings();
    }

    @Override
    public ValidationError validate() {
        // Before createControl runs there is no panel, so validation passes.
        if (!isCreated()) {
            return null;
        }
        try {
            // Any exception from committing the fields becomes the error message, and the error's
            // action puts the focus on the panel.
            panel.commitFields();
            return null;
        } catch (Exception e) {
            return new ValidationError("SSH", e.getMessage(), panel::setFocus);
        }
    }

    @Override
    protected void save() {
        // Written as a single value under the same key that getStoredDefaults reads back.
        AppSettings.getInstance().prefs().put(KEY, GSON.toJson(panel.getCurrentSettings()));
    }

    @Override
    protected void loadSettings() {
        SshConfig stored = getStoredDefaults();
        // The panel receives a new SshConfig built from the source, not the stored or found object
        // itself.
        panel.load(new SshConfig(stored != null ? stored : foundConfig));
    }
}
