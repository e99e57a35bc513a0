/*
 * Tab descriptor whose property map is filled by setters and saved with the tab; the type "SqlTab"
 * and version 1 identify the format when it is read back.
 */
package t3.eldanex.gui.sqltab;

import java.util.Map;

import app.eldanex.gui.TooltipOwner;
import t3.utils.tabs.TabDescriptorBase;

/**
 * Saved state of a SQL tab: editor, view and results settings plus the connection shown in its
 * header.
 */
public class InputAction extends TabDescriptorBase {

    public InputAction() {
    }

    public InputAction(Map properties) {
        super(properties);
    }

    @Override
    public String getType() {
        return "SqlTab";
    }

    @Override
    public int getVersion() {
        return 1;
    }

    /**
     * Records the connection of the tab's header, so the restored tab can reconnect.
     */
    public void setContent(TooltipOwner connectionPanel) {
        // Nothing is stored when there is no panel or no connection, so the descriptor then
        // carries no connectionId.
        if (connectionPanel != null && connectionPanel.getConnection() != null) {
            put("connectionId", connectionPanel.getConnection().getId().toString());
        }
    }
}
