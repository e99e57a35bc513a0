/*
 * Immutable record wrapping one string, with generated equals, hashCode and accessor.
 */
package t3.eldanex.gui.chatGPT.aihelper;

record ContextValue(String value) {}
