package t3.eldanex.gui.chatGPT.aihelper;

/**
 * A rename of a conversation: which conversation and the title it had.
 */
record RenameRequest(String conversationId, String oldTitle) {
}
