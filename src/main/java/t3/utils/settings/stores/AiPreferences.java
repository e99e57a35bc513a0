/*
 * Stores the AI helper's settings in the AppSettings prefs store under keys that begin with ai.,
 * e.g. ai.provider. Simple values are read back as the first entry of the store's string set.
 * Enums are kept by constant name and service accounts as JSON text produced by Gson. The getters
 * fall back to defaults when a value is missing or unreadable. The setters change memory only and
 * leave the file write to a later AppSettings save.
 */
package t3.utils.settings.stores;

import java.util.Set;

import com.google.gson.Gson;

import org.pmw.tinylog.Logger;

import t3.utils.connman.ai.AzureProviderConfig;
import t3.utils.connman.ai.ProviderConfig;
import t3.utils.connman.ai.ProviderType;
import t3.utils.settings.AppSettings;
import t3.utils.settings.SettingsStore;

/**
 * The AI helper's preferences (Preferences &gt; External Tools &gt; AI Helper): whether it is on,
 * what it may share, the chosen service and model, and the accounts of the services. Kept with the
 * application settings.
 */
public final class AiPreferences {

    /** What the AI helper may send to the AI service along with a question. */
    public enum SharingOption {
        /**
         * Ordered from least to most data shared; getLabel gives the wording for each option.
         */
        NOTHING("Only my questions"),
        SCHEMA("My questions and the field names and types of the collection"),
        SAMPLE_DOCUMENTS("My questions, the field names and types, and sample documents");

        private final String label;

        SharingOption(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    private static final AiPreferences INSTANCE = new AiPreferences();
    private static final Gson GSON = new Gson();
    private static final String PREFIX = "ai.";

    private AiPreferences() {
    }

    public static AiPreferences getInstance() {
        return INSTANCE;
    }

    private static SettingsStore store() {
        return AppSettings.getInstance().prefs();
    }

    private static String getString(String key) {
        Set<String> values = store().get(PREFIX + key);
        // A stored number or flag also reads back as its string form; null means nothing is
        // stored.
        return values == null || values.isEmpty() ? null : values.iterator().next();
    }

    private static <T> T getJson(String key, Class<T> type, T fallback) {
        String json = getString(key);
        if (json == null) {
            return fallback;
        }
        try {
            // Text that Gson parses to null, such as the literal null, also yields the fallback.
            T value = GSON.fromJson(json, type);
            return value == null ? fallback : value;
        } catch (RuntimeException e) {
            Logger.warn("AI setting {} can't be read: {}", key, e.getMessage());
            return fallback;
        }
    }

    private static <E extends Enum<E>> E getEnum(String key, Class<E> type, E fallback) {
        String name = getString(key);
        try {
            // A name that matches no constant gives the fallback instead of an exception, e.g.
            // ai.provider holding "OTHER" reads as OPENAI.
            return name == null ? fallback : Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    public boolean isAiHelperEnabled() {
        // The helper stays off until enabled is stored as true.
        return store().getFlag(PREFIX + "enabled", false);
    }

    public void setAiHelperEnabled(boolean enabled) {
        store().setFlag(PREFIX + "enabled", enabled);
    }

    public SharingOption getSharingOption() {
        // With nothing stored the schema is shared, that is the field names and types.
        return getEnum("sharingOption", SharingOption.class, SharingOption.SCHEMA);
    }

    public void setSharingOption(SharingOption option) {
        store().put(PREFIX + "sharingOption", option.name());
    }

    public ProviderType getSelectedProvider() {
        return getEnum("provider", ProviderType.class, ProviderType.OPENAI);
    }

    public void setSelectedProvider(ProviderType provider) {
        store().put(PREFIX + "provider", provider.name());
    }

    /** The model to use; "" for the service's default. */
    public String getModelName() {
        String model = getString("model");
        return model == null ? "" : model;
    }

    public void setModelName(String model) {
        // Stored trimmed and never null, so " x " is kept as "x", and getModelName returns "" for
        // the service default.
        store().put(PREFIX + "model", model == null ? "" : model.trim());
    }

    public ProviderConfig getOpenAiConfig() {
        // Without a readable value each call returns a new default ProviderConfig, so changes to
        // it are lost unless it is passed to the setter.
        return getJson("openAi", ProviderConfig.class, new ProviderConfig());
    }

    public void setOpenAiConfig(ProviderConfig config) {
        // The account is kept as a JSON text string, which getJson parses back.
        store().put(PREFIX + "openAi", GSON.toJson(config));
    }

    public ProviderConfig getClaudeAiConfig() {
        return getJson("claude", ProviderConfig.class, new ProviderConfig());
    }

    public void setClaudeAiConfig(ProviderConfig config) {
        store().put(PREFIX + "claude", GSON.toJson(config));
    }

    public AzureProviderConfig getAzureConfig() {
        return getJson("azure", AzureProviderConfig.class, new AzureProviderConfig());
    }

    public void setAzureConfig(AzureProviderConfig config) {
        store().put(PREFIX + "azure", GSON.toJson(config));
    }

    /** The account of the service. */
    public ProviderConfig getConfig(ProviderType provider) {
        // The switch expression covers every ProviderType constant, so adding a constant fails to
        // compile until it is handled here and in getEndpoint.
        return switch (provider) {
            case OPENAI -> getOpenAiConfig();
            case CLAUDEAI -> getClaudeAiConfig();
            case AZUREAI -> getAzureConfig();
        };
    }

    // ------------------------------------------------------------------ used by the AI helper views

    /** The URL the chosen service is reached at: the Azure endpoint setting, else the service's public API. */
    public String getEndpoint() {
        return switch (getSelectedProvider()) {
            // For AZUREAI the endpoint comes from the stored account; the other services use a
            // fixed public API address.
            case AZUREAI -> getAzureConfig().getEndpoint();
            case OPENAI -> "https://api.openai.com/v1";
            case CLAUDEAI -> "https://api.anthropic.com/v1";
        };
    }

    /** The chosen service, its endpoint and model, as the AI helper shows and uses them. */
    public t3.utils.connman.info.ConnectionInfo getConnectionInfo() {
        ProviderType provider = getSelectedProvider();
        // For AZUREAI the model is the deployment name from its account, not the model setting;
        // the API key always comes from the chosen service's account.
        String model = provider == ProviderType.AZUREAI ? getAzureConfig().getDeploymentName() : getModelName();
        return new t3.utils.connman.info.ConnectionInfo(provider, getEndpoint(), model, getConfig(provider).getApiKey());
    }

    /**
     * Calls the listener (with the changed keys) whenever the preferences are saved, until the owner widget is
     * disposed.
     */
    public void addListener(java.util.function.Consumer<Object> listener, org.eclipse.swt.widgets.Widget owner) {
        t3.utils.settings.ShortcutChangeListener changeListener = changed -> {
            // Only saves whose changed set includes "prefs" reach the listener, which receives
            // that whole set.
            if (changed.contains("prefs")) {
                listener.accept(changed);
            }
        };
        AppSettings.getInstance().addChangeListener(changeListener);
        if (owner != null) {
            // Without an owner the adapter stays registered with AppSettings for the rest of the
            // run.
            owner.addDisposeListener(e -> AppSettings.getInstance().removeChangeListener(changeListener));
        }
    }

    /** Same as {@link #addListener}. */
    public void subscribe(java.util.function.Consumer<Object> listener, org.eclipse.swt.widgets.Widget owner) {
        addListener(listener, owner);
    }
}
