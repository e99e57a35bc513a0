package t3.utils.gui.dialogs;

/**
 * What an error dialog showed, used to ask the AI helper to explain the error.
 */
public record AiHelperPrompt(String title, String brief, String text, Throwable throwable, AiHelperPayload payload) {
}
