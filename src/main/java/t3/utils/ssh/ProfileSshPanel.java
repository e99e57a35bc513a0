/*
 * Adds a profile chooser above the SSH fields: picking a profile copies its connection details
 * into the current settings and reloads the form, while "(no profile)" leaves the fields as they
 * are. The combo lists the placeholder followed by the store's profiles in order, so combo index i
 * maps to profile i - 1.
 */
package t3.utils.ssh;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.eldanex.gui.ssh.profiles.store.SshProfileStore;
import t3.utils.swt.GridDataBuilder;

/**
 * The SSH tab when SSH profiles exist: a profile can be picked to fill the SSH fields; the chosen
 * profile's name is kept with the connection.
 */
public class ProfileSshPanel extends SshPanel {

    private static final String NO_PROFILE = "(no profile)";

    private Combo profileCombo;
    private List<SshProfileStore.Profile> profiles = List.of();

    public ProfileSshPanel(Composite parent) {
        super(parent);
        // profileCombo is assigned only in createHeader, so createHeader must have run during the
        // superclass constructor before this call.
        refreshProfiles();
    }

    @Override
    protected void createHeader(Composite parent) {
        new Label(parent, SWT.NONE).setText("SSH profile:");
        profileCombo = new Combo(parent, SWT.READ_ONLY);
        profileCombo.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1).create());
        profileCombo.addListener(SWT.Selection, e -> applySelectedProfile());
    }

    /**
     * Reloads the profiles from the store, keeping the selected one when it still exists.
     */
    public void refreshProfiles() {
        // The selection is remembered by name because the list is replaced; index 0 is the
        // placeholder and counts as none.
        String selected = profileCombo.getSelectionIndex() > 0 ? profileCombo.getText() : null;
        profiles = SshProfileStore.getInstance().getProfiles();
        profileCombo.removeAll();
        profileCombo.add(NO_PROFILE);
        profiles.forEach(p -> profileCombo.add(p.getName()));
        int index = selected == null ? -1 : profileCombo.indexOf(selected);
        // A vanished or absent selection falls back to index 0; SWT's select does not fire
        // Selection, so no profile is applied here.
        profileCombo.select(Math.max(index, 0));
    }

    private void applySelectedProfile() {
        SshProfileStore.Profile profile = getSelectedProfile();
        if (profile != null) {
            SshConfig config = getCurrentSettings();
            SshConfig chosen = profile.getConfig();
            // Picking a profile also turns SSH on.
            config.setUseSsh(true);
            config.setHost(chosen.getHost());
            config.setPort(chosen.getPort());
            config.setUsername(chosen.getUsername());
            config.setAuthMode(chosen.getAuthMode());
            config.setPrivateKeyPath(chosen.getPrivateKeyPath());
            config.setUsePrivateKeyPassword(chosen.isUsePrivateKeyPassword());
            load(config);
        }
    }

    /**
     * The chosen profile, or null for none.
     */
    public SshProfileStore.Profile getSelectedProfile() {
        int index = profileCombo.getSelectionIndex();
        // Index -1 (nothing selected) and index 0 (placeholder) give null, index 2 gives
        // profiles.get(1), and an index past the list gives null.
        return index <= 0 || index > profiles.size() ? null : profiles.get(index - 1);
    }
}
