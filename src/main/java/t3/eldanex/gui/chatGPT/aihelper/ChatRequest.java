/*
 * Wraps a request builder and checks it before sending: a request is valid only when the question
 * is not blank and the system prompt plus the question fit within MAX_PROMPT_LENGTH characters.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import org.apache.commons.lang3.StringUtils;

import t3.eldanex.gui.chatGPT.model.RequestBuilder;

/**
 * A request about to be sent by the AI helper; valid when it has a question and the whole prompt stays within
 * what the service accepts.
 */
final class ChatRequest {
    /** Largest prompt (system prompt and question, in characters) that is sent. */
    static final int MAX_PROMPT_LENGTH = 100_000;

    private final RequestBuilder request;

    ChatRequest(RequestBuilder request) {
        this.request = request;
    }

    RequestBuilder getRequest() {
        return request;
    }

    boolean isValid() {
        // A sum exactly at the limit passes: a 99,000-character system prompt with a
        // 1,000-character question is valid, and one more character is not.
        return StringUtils.isNotBlank(request.getQuestion())
                && request.getSystemPrompt().length() + request.getQuestion().length() <= MAX_PROMPT_LENGTH;
    }
}
