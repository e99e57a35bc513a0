/*
 * Reads and writes one connection's SSL override values in ConnectionLocalInfo.INSTANCE, keyed by
 * the connection's id string and each SslSettingKey's property name. The other getters build on
 * getProperty: getPropertyOrEmpty swaps null for an empty string, getBoolean parses the value, and
 * isEnabledFlag tests the FLAG key.
 */
package t3.access;

import java.util.UUID;

import app.utils.connman.ConnectionLocalInfo;

/**
 * The SSL override values of one connection, kept in ConnectionLocalInfo under the connection id
 * (the SSL counterpart of ConnectionProperties).
 */
final class SettingsStore {

    /**
     * The UUID's string form, passed as the first key on every ConnectionLocalInfo call.
     */
    private final String id;

    /**
     * A null id throws here. Callers check for null before constructing.
     */
    SettingsStore(final UUID connectionId) {
        this.id = connectionId.toString();
    }

    String getProperty(final SslSettingKey key) {
        return ConnectionLocalInfo.INSTANCE.getProperty(id, key.prop);
    }

    /**
     * Lets callers put the value straight into text without a null check; a missing value and a
     * stored empty one look the same here.
     */
    String getPropertyOrEmpty(final SslSettingKey key) {
        final String value = getProperty(key);
        return value == null ? "" : value;
    }

    boolean getBoolean(final SslSettingKey key) {
        // A missing value, or anything other than "true" ignoring case, reads as false.
        return Boolean.parseBoolean(getProperty(key));
    }

    void setProperty(final SslSettingKey key, final String value) {
        ConnectionLocalInfo.INSTANCE.setProperty(id, key.prop, value);
    }

    void removeProperty(final SslSettingKey key) {
        ConnectionLocalInfo.INSTANCE.removeProperty(id, key.prop);
    }

    boolean isEnabledFlag() {
        // Only the exact string "1" enables the override.
        return "1".equals(getProperty(SslSettingKey.FLAG));
    }
}
