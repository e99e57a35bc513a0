package t3.eldanex.gui.chatGPT.memory;

/** SKELETON */
public class ConversationRegistry {
}
