/*
 * An immutable pair of prompt text and request source, read through getters.
 */
package t3.eldanex.gui.chatGPT;

/**
 * A prompt handed to the global AI helper: the text to put into its input and where the request
 * came from (for example "internal" or "error_dialog"), which is logged when the helper opens.
 */
public class AiHelperRequest {

    private final String text;
    private final String source;

    public AiHelperRequest(String text, String source) {
        this.text = text;
        this.source = source;
    }

    public String getText() {
        return text;
    }

    public String getSource() {
        return source;
    }

    @Override
    public String toString() {
        // Only the source appears here, so logging the request does not write the prompt text.
        return "AiHelperRequest[" + source + "]";
    }
}
