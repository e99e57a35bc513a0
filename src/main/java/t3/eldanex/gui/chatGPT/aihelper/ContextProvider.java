/*
 * Joins the prompt context into one text: the controller's prompt text first, then the history's
 * collection field descriptions, which may sample documents first if they are stale.
 */
package t3.eldanex.gui.chatGPT.aihelper;

/**
 * The context text that goes with a global AI helper question: the active tab and attached targets, and the
 * fields of the attached collections.
 */
final class ContextProvider {
    private final ConversationHistory history;
    private final ChatPanelController controller;

    ContextProvider(ConversationHistory history, ChatPanelController controller) {
        this.history = history;
        this.controller = controller;
    }

    String getContextText() {
        return controller.buildPromptText() + history.describe();
    }
}
