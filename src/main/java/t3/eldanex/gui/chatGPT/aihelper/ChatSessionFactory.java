package t3.eldanex.gui.chatGPT.aihelper;


/**
 * Creates a chat session for a given model.
 */
interface ChatSessionFactory {

    /**
     * @param model Model for the new session.
     * @return the created chat session.
     */
    ChatSession create(String model);
}
