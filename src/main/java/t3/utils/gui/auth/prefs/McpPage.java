/*
 * Hosts a McpServerPanel that owns the widgets, and maps the page's validate, save and load steps
 * onto the panel's port check, its values and its refresh.
 */
package t3.utils.gui.auth.prefs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

import app.utils.connman.mcpstatus.McpServerPanel;
import t3.utils.gui.preferences.BasePage;
import t3.utils.gui.preferences.ValidationError;
import t3.utils.settings.mcp.McpSettings;

/**
 * Preferences page for the local MCP server (start on startup, port, status), built from an
 * McpServerPanel.
 */
public class McpPage extends BasePage {

    private McpServerPanel panel;

    public McpPage(Composite parent) {
        super(parent);
    }

    @Override
    protected void createControl(Composite parent) {
        pageControl = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 25;
        pageControl.setLayout(layout);
        panel = new McpServerPanel(pageControl, this);
    }

    @Override
    public ValidationError validate() {
        // Before the page is created there is nothing to check; an invalid port returns an error
        // whose callback focuses the port field.
        if (isCreated() && !panel.isPortValid()) {
            return new ValidationError("Invalid MCP Server Port", "The port must be a number from 1 to 65535.",
                    panel::focusPortField);
        }
        return null;
    }

    @Override
    protected void save() {
        McpSettings.getInstance().setStartOnBoot(panel.isStartOnBoot());
        McpSettings.getInstance().setPort(panel.getPort());
    }

    @Override
    protected void loadSettings() {
        // loadSettings can be called before createControl, when panel is still null.
        if (panel != null) {
            panel.refresh();
        }
    }
}
