package app.utils.connman;

/**
 * A saved MongoDB connection or connection folder as the connection manager's tree shows it.
 */
public interface ConnectionItem extends SettingsItem {
}
