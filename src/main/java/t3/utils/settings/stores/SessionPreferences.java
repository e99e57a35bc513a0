/*
 * Reads and writes the general behaviour options in the application's preference store, every key
 * under the "session." prefix. Getters fall back to fixed defaults when a key is missing or holds
 * an unusable value. Enums are stored by constant name and read back through getEnum, and numbers
 * must be positive to count. Every call reaches the store through store(), so this singleton holds
 * no state of its own.
 */
package t3.utils.settings.stores;

import java.util.Set;

import t3.utils.settings.AppSettings;
import t3.utils.settings.SchemaScanOrder;
import t3.utils.settings.SettingsStore;
import t3.utils.settings.model.DefaultIdType;

/**
 * General behaviour preferences (Preferences &gt; Behavior): the default _id of new documents, the
 * schema scan's documents, the query history size, running a query when a collection tab opens,
 * the warning before destructive scripts and caching OIDC tokens. Kept with the application
 * settings.
 */
public final class SessionPreferences {

    /** Queries kept in the query history unless the user sets another number. */
    public static final int DEFAULT_MAX_HISTORY_SIZE = 100;

    private static final SessionPreferences INSTANCE = new SessionPreferences();
    private static final String PREFIX = "session.";

    private SessionPreferences() {
    }

    public static SessionPreferences getInstance() {
        return INSTANCE;
    }

    private static SettingsStore store() {
        return AppSettings.getInstance().prefs();
    }

    /**
     * Reads an enum stored by its constant name. The store holds a set of strings per key, and
     * only the first element its iterator gives is used; a missing or empty set gives the
     * fallback.
     */
    private static <E extends Enum<E>> E getEnum(String key, Class<E> type, E fallback) {
        Set<String> values = store().get(PREFIX + key);
        if (values == null || values.isEmpty()) {
            return fallback;
        }
        try {
            // A name that no constant of the type has makes valueOf throw, and the fallback is
            // returned in place of the error.
            return Enum.valueOf(type, values.iterator().next());
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    public int getMaxHistorySize() {
        int size = store().getInt(PREFIX + "maxHistorySize");
        // Zero or negative sizes mean unset, so a stored 0 gives 100 and a stored 250 gives 250.
        return size > 0 ? size : DEFAULT_MAX_HISTORY_SIZE;
    }

    public void setMaxHistorySize(Integer size) {
        // Null stores the default of 100 rather than removing the key.
        store().setInt(PREFIX + "maxHistorySize", size == null ? DEFAULT_MAX_HISTORY_SIZE : size);
    }

    public DefaultIdType getDefaultIdType() {
        return getEnum("defaultIdType", DefaultIdType.class, DefaultIdType.OBJECT_ID);
    }

    public void setDefaultIdType(DefaultIdType type) {
        // Stored by constant name, the form getEnum reads back with valueOf.
        store().put(PREFIX + "defaultIdType", type.name());
    }

    public SchemaScanOrder getSchemaScanOrder() {
        return getEnum("schemaScanOrder", SchemaScanOrder.class, SchemaScanOrder.FIRST);
    }

    public void setSchemaScanOrder(SchemaScanOrder order) {
        // Null is ignored, leaving the stored order as it was.
        if (order != null) {
            store().put(PREFIX + "schemaScanOrder", order.name());
        }
    }

    public boolean isAutoExecuteQuery() {
        return store().getFlag(PREFIX + "autoExecuteQuery", true);
    }

    public void setAutoExecuteQuery(boolean autoExecute) {
        store().setFlag(PREFIX + "autoExecuteQuery", autoExecute);
    }

    public boolean isShowDestructiveWarning() {
        return store().getFlag(PREFIX + "showDestructiveWarning", true);
    }

    public void setShowDestructiveWarning(boolean show) {
        store().setFlag(PREFIX + "showDestructiveWarning", show);
    }

    public boolean isCacheOidcTokens() {
        return store().getFlag(PREFIX + "cacheOidcTokens", true);
    }

    public void setCacheOidcTokens(boolean cache) {
        store().setFlag(PREFIX + "cacheOidcTokens", cache);
    }
}
