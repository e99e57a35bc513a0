/*
 * One shared instance reads the profile list from the settings each time getProfiles is called,
 * with nothing cached. lookup uses that list to decide whether the store is offered at all.
 * Profiles hand out a new SshConfig built from their own, not the held object.
 */
package t3.eldanex.gui.ssh.profiles.store;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import t3.utils.settings.AppSettings;
import t3.utils.ssh.SshConfig;

/**
 * Named SSH settings that connections can share (SSH profiles), read from the application
 * settings (key "sshProfiles", a JSON list of name and settings). Secrets are not stored with a
 * profile.
 */
public final class SshProfileStore {

    private static final String KEY = "sshProfiles";
    private static final Gson GSON = new Gson();
    /**
     * Gson needs the full generic type to build a list of Profile objects rather than untyped
     * maps.
     */
    private static final Type LIST_TYPE = new TypeToken<List<Profile>>() { }.getType();
    private static final SshProfileStore INSTANCE = new SshProfileStore();

    /**
     * One stored SSH profile.
     */
    public static final class Profile {
        private final String name;
        private final SshConfig config;

        public Profile(String name, SshConfig config) {
            this.name = name;
            this.config = config;
        }

        public String getName() {
            return name;
        }

        /**
         * A copy of the profile's settings.
         */
        public SshConfig getConfig() {
            return new SshConfig(config);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private SshProfileStore() {
    }

    /**
     * The store when at least one profile has been saved; empty otherwise, so the connection
     * dialog shows the plain SSH tab.
     */
    public static Optional<SshProfileStore> lookup() {
        // Reads and parses the settings on every call, and an unreadable list also counts as
        // empty.
        return INSTANCE.getProfiles().isEmpty() ? Optional.empty() : Optional.of(INSTANCE);
    }

    public static SshProfileStore getInstance() {
        return INSTANCE;
    }

    public synchronized List<Profile> getProfiles() {
        var stored = AppSettings.instance().getPreferences().get(KEY);
        // Only the first string of the stored set holds the JSON list.
        if (stored == null || stored.isEmpty()) {
            return Collections.emptyList();
        }
        try {
            List<Profile> profiles = GSON.fromJson(stored.iterator().next(), LIST_TYPE);
            // Gson returns null for a JSON null, so that case also becomes an empty list.
            return profiles == null ? Collections.emptyList() : profiles;
        } catch (RuntimeException e) {
            // Bad JSON is swallowed and read as no profiles, so lookup reports the store as empty.
            return Collections.emptyList();
        }
    }


}
