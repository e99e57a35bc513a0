/*
 * Carries a ProfilerMessages key so the UI can show the full explanation, while the exception's
 * own text joins the short message with the cause's message.
 */
package t3.eldanex.gui.profiler.model;

/**
 * A profiler operation the server refused or could not answer, with the message that explains it to the user.
 */
public class ProfilerException extends Exception {

    private final ProfilerMessages messageKey;

    public ProfilerException(ProfilerMessages messageKey, Throwable cause) {
        super(messageKey.getShortMessage() + (cause != null && cause.getMessage() != null ? " " + cause.getMessage() : ""), cause);
        this.messageKey = messageKey;
    }

    public ProfilerMessages getMessageKey() {
        return messageKey;
    }
}
