package t3.eldanex.gui.chatGPT.aihelper;

import app.utils.connman.Connection;

/**
 * A live connection and the database on it that the AI helper works in.
 */
record ConnectionContext(Connection connection, DatabaseName database) {
}
