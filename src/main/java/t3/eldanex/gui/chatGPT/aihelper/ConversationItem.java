package t3.eldanex.gui.chatGPT.aihelper;

/**
 * One conversation as listed in the conversation combo: its id and the name shown.
 */
record ConversationItem(String id, String name) {
}
