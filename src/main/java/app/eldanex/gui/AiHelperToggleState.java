package app.eldanex.gui;

/**
 * Snapshot used to label the "Show/Hide AI Helper" entry: whether the global helper is available,
 * whether it is shown, and whether a tab-bound (pinned) helper is open.
 */
record AiHelperToggleState(boolean isAiHelperAvailable, boolean isAiHelperShown, boolean isAiHelperPinned) {
}
