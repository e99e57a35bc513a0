/*
 * Maps TabKind ordinals to case numbers 1 to 3 for COLLECTION_VIEWER, AGGREGATION and
 * INTELLISHELL; every other kind keeps the array default of 0.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import t3.mcp.tabs.TabKind;

// Switch indices for TabKind constants; constants missing at runtime are skipped.
class ModeSwitchMapCompact {
    /**
     * Sized from the enum's current length, so every ordinal present at runtime is a valid index.
     */
    static final int[] TAB_TYPE_INDEX = new int[TabKind.values().length];

    static {
        try {
            TAB_TYPE_INDEX[TabKind.COLLECTION_VIEWER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            TAB_TYPE_INDEX[TabKind.AGGREGATION.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            TAB_TYPE_INDEX[TabKind.INTELLISHELL.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
