/*
 * Public enumeration of two scope values, TAB and COLLECTION, without fields.
 */
package t3.eldanex.gui.chatGPT.aihelper;

public enum ContextScope {
    TAB,
    COLLECTION
}
