package t3.eldanex.gui.chatGPT.aihelper;

/** Result categories used for compatibility and guidance decisions. */
enum ResultKind {
    /**
     * Each constant has a label in ResultMessages.describeResultKind.
     */
    FIND_QUERY,
    AGGREGATION,
    SCRIPT
}
