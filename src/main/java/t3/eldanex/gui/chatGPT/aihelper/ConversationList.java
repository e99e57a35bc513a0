package t3.eldanex.gui.chatGPT.aihelper;

import java.util.List;

/**
 * The conversations shown in the combo and the index of the current one (-1 for none).
 */
record ConversationList(List<ConversationItem> items, int selectedIndex) {
}
