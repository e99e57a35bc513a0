/*
 * Maps TabKind ordinals to case numbers 1 to 4, with VIEW inserted at 2, so the same kind can get
 * a different number than in ModeSwitchMapCompact (AGGREGATION is 3 here and 2 there). Unlisted
 * kinds stay 0.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import t3.mcp.tabs.TabKind;

// Switch indices for TabKind constants; constants missing at runtime are skipped.
class ModeSwitchMapFull {
    static final int[] TAB_TYPE_INDEX = new int[TabKind.values().length];

    static {
        try {
            TAB_TYPE_INDEX[TabKind.COLLECTION_VIEWER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            TAB_TYPE_INDEX[TabKind.VIEW.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            TAB_TYPE_INDEX[TabKind.AGGREGATION.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            TAB_TYPE_INDEX[TabKind.INTELLISHELL.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
    }
}
