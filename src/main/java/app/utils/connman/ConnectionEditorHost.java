/*
 * Opens the connection manager window, whose panel starts loading the saved connections
 * asynchronously and whose context menu gets the tree entries after the inherited ones. The static
 * open method runs the window modally and turns its result into a Connection or null. Column
 * widths are written to and read from the layout settings store under one key per column. The
 * ConnectionStore is either passed in or the shared instance, and getManager hands it to the base
 * window.
 */
package app.utils.connman;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;

import sharing.ContextProvider;
import t3.utils.settings.AppSettings;
import t3.utils.settings.SettingsStore;

/**
 * The Connection Manager window: the saved MongoDB connections in their folders, with the actions
 * to create, edit, organise, import/export and connect. Opening it returns the connection the user
 * connected to (see {@link #open(Shell, SettingsItem)}).
 */
public class ConnectionEditorHost extends ConnectionManagerWindow {

    /**
     * Where the ids of folders to show expanded at the next opening are kept (used once).
     */
    public static final String SETTINGS_KEY = "connectionManager.highlightedIds";
    /**
     * The prefix plus the column name forms each layout key, so column "name" is stored under
     * "connectionManager.columnWidth.name".
     */
    private static final String WIDTH_KEY_PREFIX = "connectionManager.columnWidth.";

    private final ConnectionStore store;

    public ConnectionEditorHost(Shell shell) {
        this(shell, ConnectionStore.getInstance());
    }

    public ConnectionEditorHost(Shell shell, ConnectionStore store) {
        super(shell);
        this.store = store;
    }

    /**
     * Opens the manager (blocking) with the entry preselected; returns the connection opened from
     * it, or null when the user closed it without connecting.
     */
    public static Connection open(Shell shell, SettingsItem preselected) {
        ConnectionEditorHost window = new ConnectionEditorHost(shell);
        // The preselection is set before open, and blocking must be on so that open returns only
        // after the window closes and getConnection holds the final result.
        window.setPreselected(preselected);
        window.setBlockOnOpen(true);
        window.open();
        Object result = window.getConnection();
        // Any result that is not a Connection, including null, becomes null.
        return result instanceof Connection connection ? connection : null;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Connection Manager");
    }

    @Override
    protected SettingsPanelBase createPanel(Composite parent) {
        ConnectionTabPanel panel = new ConnectionTabPanel(this, parent, true, ContextProvider.MONGODB_CONNECTION);
        // createPanel returns right after starting the load and does not wait for the connections
        // to arrive.
        panel.loadAsync();
        return panel;
    }

    @Override
    protected void fillContextMenu(Menu menu) {
        super.fillContextMenu(menu);
        fillTreeContextMenu(menu);
    }

    @Override
    protected String getSettingsKey() {
        return SETTINGS_KEY;
    }

    @Override
    protected ConnectionStore getManager() {
        return store;
    }

    @Override
    protected void storeSettings(Map columnWidths, AppSettings settings) {
        SettingsStore layout = settings.getLayoutStore();
        // The map is raw, so each entry is cast; only Number values are saved, as int, and any
        // other value is skipped.
        for (Object entry : columnWidths.entrySet()) {
            Map.Entry<?, ?> width = (Map.Entry<?, ?>) entry;
            if (width.getValue() instanceof Number number) {
                layout.setInt(WIDTH_KEY_PREFIX + width.getKey(), number.intValue());
            }
        }
    }

    @Override
    protected Map loadSettings(AppSettings settings) {
        SettingsStore layout = settings.getLayoutStore();
        Map<String, Integer> widths = new LinkedHashMap<>();
        // Only columns listed in SettingsPanelBase.COLUMNS are read, kept in that order by the
        // LinkedHashMap; widths of zero or less are left out of the result.
        for (String column : SettingsPanelBase.COLUMNS) {
            int width = layout.getInt(WIDTH_KEY_PREFIX + column);
            if (width > 0) {
                widths.put(column, width);
            }
        }
        return widths;
    }
}
