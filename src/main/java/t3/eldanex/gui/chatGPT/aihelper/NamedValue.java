package t3.eldanex.gui.chatGPT.aihelper;

/**
 * Immutable holder for a single string value.
 */
record NamedValue(String value) {}
