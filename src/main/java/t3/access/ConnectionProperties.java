/*
 * Reads and writes per-connection settings in ConnectionLocalInfo, keyed by the connection UUID
 * string and the key's prop name. A null UUID throws in the constructor. getPropertyOrEmpty maps a
 * missing value to an empty string. getBoolean is true only for the text true in any case.
 * isEnabledFlag requires the FLAG value to be exactly "1".
 */
package t3.access;

import java.util.UUID;

import app.utils.connman.ConnectionLocalInfo;

final class ConnectionProperties {

    private final String id;

    ConnectionProperties(final UUID connectionId) {
        this.id = connectionId.toString();
    }

    String getProperty(final ConnectionSettingKey key) {
        return ConnectionLocalInfo.INSTANCE.getProperty(id, key.prop);
    }

    String getPropertyOrEmpty(final ConnectionSettingKey key) {
        final String value = getProperty(key);
        return value == null ? "" : value;
    }

    boolean getBoolean(final ConnectionSettingKey key) {
        return Boolean.parseBoolean(getProperty(key));
    }

    void setProperty(final ConnectionSettingKey key, final String value) {
        ConnectionLocalInfo.INSTANCE.setProperty(id, key.prop, value);
    }

    void removeProperty(final ConnectionSettingKey key) {
        ConnectionLocalInfo.INSTANCE.removeProperty(id, key.prop);
    }

    boolean isEnabledFlag() {
        return "1".equals(getProperty(ConnectionSettingKey.FLAG));
    }

}
