package t3.eldanex.gui.chatGPT.aihelper;

/**
 * The name of a database, as resolved for an @-mentioned collection.
 */
record DatabaseName(String value) {
}
