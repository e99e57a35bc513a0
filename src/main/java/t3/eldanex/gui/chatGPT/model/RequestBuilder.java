/*
 * Fluent holder of two strings; each setter returns this and turns null into an empty string, and
 * both strings start empty.
 */
package t3.eldanex.gui.chatGPT.model;

/**
 * A question for the AI service and the system prompt (instructions and prompt data) that goes with it.
 */
public class RequestBuilder {
    private String systemPrompt = "";
    private String question = "";

    public RequestBuilder withSystemPrompt(String systemPrompt) {
        this.systemPrompt = systemPrompt == null ? "" : systemPrompt;
        return this;
    }

    public RequestBuilder withQuestion(String question) {
        this.question = question == null ? "" : question;
        return this;
    }

    public String getSystemPrompt() {
        return systemPrompt;
    }

    public String getQuestion() {
        return question;
    }
}
