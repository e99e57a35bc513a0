package t3.eldanex.gui.chatGPT.aihelper;

import t3.mcp.tabs.TabType;

// Switch indices for TabType constants; constants missing at runtime are skipped.
class ModeSwitchMapFull {
    /**
     * Unmapped slots stay 0, and mapped constants get 1 to 4. A missing constant throws
     * NoSuchFieldError, which is caught so class initialization still succeeds.
     */
    static final int[] TAB_TYPE_INDEX = new int[TabType.values().length];

    static {
        try {
            TAB_TYPE_INDEX[TabType.COLLECTION_VIEWER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            TAB_TYPE_INDEX[TabType.VIEW.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            TAB_TYPE_INDEX[TabType.AGGREGATION.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            TAB_TYPE_INDEX[TabType.INTELLISHELL.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
    }
}
