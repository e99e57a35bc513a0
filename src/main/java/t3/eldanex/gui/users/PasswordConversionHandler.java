/*
 * Extends the tab descriptor with the type key UsersTab and version 1, which identify the saved
 * properties; the Map constructor rebuilds an instance from saved properties.
 */
package t3.eldanex.gui.users;

import java.util.Map;

import app.eldanex.gui.TooltipOwner;
import t3.utils.tabs.TabDescriptorBase;

/**
 * Saved state of a users tab: its database and the connection shown in its header.
 */
public class PasswordConversionHandler extends TabDescriptorBase {

    public PasswordConversionHandler() {
    }

    public PasswordConversionHandler(Map properties) {
        super(properties);
    }

    @Override
    public String getType() {
        return "UsersTab";
    }

    @Override
    public int getVersion() {
        return 1;
    }

    /**
     * Records the connection of the tab's header, so the restored tab can reconnect.
     */
    public void putUserPanel(TooltipOwner userPanel) {
        // Stores nothing when the panel or its connection is null, so such a tab is saved without
        // a connectionId; the id is kept in its string form.
        if (userPanel != null && userPanel.getConnection() != null) {
            put("connectionId", userPanel.getConnection().getId().toString());
        }
    }
}
