/*
 * Sends the global AI helper's questions and shows their answers. submitPrompt shows the question
 * and sets up streaming listeners, then runs service.send on a WorkerThread. The worker posts its
 * result back to the UI thread, where finish writes the answer, error or stop notice and resets
 * input and loading. The running flag and a per-request token make sure only one request runs and
 * that only the latest request's result reaches finish. restoreMessages and reload keep
 * ConversationRegistry's memory in step with what the view shows.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import app.utils.WorkerThread;
import t3.eldanex.gui.chatGPT.AiSettings;
import t3.eldanex.gui.chatGPT.memory.ConversationRegistry;
import t3.eldanex.gui.chatGPT.model.ChatEntry;
import t3.eldanex.gui.chatGPT.model.RequestBuilder;
import t3.eldanex.gui.chatGPT.service.LangChainAiService;
import t3.eldanex.gui.chatGPT.service.RequestRegistry;
import t3.utils.settings.stores.AiPreferences;
import t3.utils.swt.SwtUtils;

/**
 * Runs the global AI helper's questions: shows the question, sends it with the context to the AI service in the
 * conversation's memory, streams the answer into the conversation view and can stop it.
 */
final class ChatPanel {
    /**
     * The context text from args is appended to this at send time, so it sits after the fixed
     * instructions.
     */
    static final String SYSTEM_PROMPT = "You are the AI Helper of a MongoDB GUI. Answer questions about the user's "
            + "MongoDB data and queries. Put queries in fenced code blocks: find filters and aggregation pipelines as "
            + "```json, shell commands as ```javascript.";

    private final ChatPanelArgs args;
    /**
     * Unique per panel, so cancelRequest stops only this panel's requests in RequestRegistry.
     */
    private final String ownerId = "global-ai-helper-" + UUID.randomUUID();
    private final LangChainAiService service;
    /**
     * Both fields are volatile because the worker thread and the UI-thread callbacks it posts must
     * see the latest values.
     */
    private volatile boolean running;
    private volatile Object activeRequest;
    /**
     * Answers starting with this text are error messages, and addRestoredExchange uses it to keep
     * them out of the restored memory.
     */
    private static final String ERROR_PREFIX = "The AI service could not answer (";

    ChatPanel(ChatPanelArgs args) {
        this.args = args;
        this.service = new LangChainAiService(AiPreferences.getInstance(), ownerId);
    }

    boolean isRequestRunning() {
        return running;
    }

    /** Stops the answer being generated. */
    void cancelRequest() {
        if (!running) {
            return;
        }
        RequestRegistry.cancelRequests(ownerId);
        // finish runs at once with cancelled set, so running turns false here. When the worker
        // later returns, its token still matches, but finish returns early because running is
        // already false.
        finish(null, null, true);
    }

    /** Sends the question in the input. */
    void submitPrompt() {
        String question = args.inputPanel().getPromptText();
        // A blank question or one sent while another is running is ignored; the text stays in the
        // input.
        if (StringUtils.isBlank(question) || running) {
            return;
        }
        // When the helper is off or no key is set, only the view is refreshed and nothing is sent.
        if (!AiSettings.isAiEnabled()) {
            args.messagePanel().refresh();
            return;
        }
        // The session id is read before the worker starts, so a conversation switch during the
        // request does not change where the exchange is stored.
        String sessionId = args.currentId().get();
        AiHelperPanel2 view = args.messagePanel();
        view.addMessage(new ChatEntry(question, true));
        args.inputPanel().setPromptText("");
        args.inputPanel().beginRequest();
        view.setGenerating(true);
        args.setLoading().accept(true);
        args.publishQuery().accept(question);

        // The context is read once, when the question is sent.
        RequestBuilder request = new RequestBuilder().withSystemPrompt(SYSTEM_PROMPT + args.contextText().get())
                .withQuestion(question);
        service.refresh();
        // The service settings are refreshed before every request, so Preferences changes apply to
        // the next question.
        service.setStreaming(!AiSettings.isStreamingDisabled());
        // Partial text and tool steps arrive off the UI thread and are posted back to it, then
        // dropped once the request has ended or the view is disposed.
        service.setPartialListener(partial -> SwtUtils.asyncExec(() -> {
            if (running && !view.isDisposed()) {
                view.startResponse();
                view.updateResponse(partial);
            }
        }));
        service.setStepListener((name, arguments) -> SwtUtils.asyncExec(() -> {
            if (running && !view.isDisposed()) {
                view.startStep(name, arguments);
            }
        }));
        // running is set after the listeners are installed and before the worker starts.
        running = true;
        // A new token replaces the previous one, so a late result from an earlier request no
        // longer matches activeRequest and is discarded.
        Object token = new Object();
        activeRequest = token;
        new WorkerThread(() -> {
            String answer = null;
            Exception error = null;
            try {
                answer = service.send(sessionId, request);
            } catch (Exception e) {
                error = e;
            }
            String result = answer;
            Exception failure = error;
            // Result and failure were copied into effectively final locals so the posted runnable
            // can capture them.
            SwtUtils.asyncExec(() -> {
                if (activeRequest == token) {
                    finish(result, failure, false);
                }
            });
        }, "GlobalAiHelper::send").start();
    }

    private void finish(String answer, Exception error, boolean cancelled) {
        // A second call for the same request, or a call after the helper was disposed, only clears
        // the flag.
        if (!running || args.isDisposed().getAsBoolean()) {
            running = false;
            return;
        }
        running = false;
        AiHelperPanel2 view = args.messagePanel();
        view.endResponse();
        view.setGenerating(false);
        // The collected tool-step summary is added as its own message before the answer or the
        // error.
        String steps = view.takeStepsSummary();
        if (steps != null) {
            view.addMessage(new ChatEntry(steps, false));
        }
        if (cancelled) {
            view.addMessage(new ChatEntry("Stopped.", false));
        } else if (error != null) {
            // For example an authentication failure shows "(AUTH): " and the message, followed by
            // the API key hint; a blank exception message is replaced by the classifier's
            // diagnostic.
            ErrorInfo info = ErrorClassifier.classify(error);
            String hint = switch (info.category()) {
                case "AUTH" -> " Check the API key in Preferences > AI Helper.";
                case "NETWORK", "TIMEOUT", "SSL" -> " " + GlobalAiHelpComposite.SETTINGS_REVIEW_MESSAGE;
                default -> "";
            };
            view.addMessage(new ChatEntry(ERROR_PREFIX + info.category() + "): "
                    + StringUtils.defaultIfBlank(error.getMessage(), info.diagnostic()) + hint, false));
        } else {
            // A null answer still adds an empty assistant message, so every question has a reply
            // in the view.
            view.addMessage(new ChatEntry(answer == null ? "" : answer, false));
        }
        args.inputPanel().endRequestFocused();
        args.setLoading().accept(false);
        args.scheduleRefresh().run();
        args.refreshController().run();
    }

    /** A new conversation: the view and input start empty. */
    void resetConversation() {
        // Unlike reload, this leaves the AI service's memory of the session alone.
        cancelRequest();
        args.messagePanel().clear();
        args.inputPanel().reset();
    }

    /** Clears the current conversation: its messages and what the AI service remembers of it. */
    void reload() {
        cancelRequest();
        // Cancelling comes first, so a late answer cannot go into the cleared session.
        ConversationRegistry.clearSession(args.currentId().get());
        args.messagePanel().clear();
        args.inputPanel().reset();
    }

    /** The AI settings changed. */
    void applySettings() {
        service.refresh();
        args.messagePanel().refresh();
        args.inputPanel().reset();
    }

    void refresh() {
        if (!args.messagePanel().isDisposed()) {
            args.messagePanel().refresh();
            args.messagePanel().refreshLayout(true);
        }
    }

    /** Gives the AI service the memory of a conversation shown again (its questions and answers). */
    void restoreMessages(List<ChatEntry> messages) {
        // Question and answer pairs are rebuilt in order: [Q1, A1, Q2, Q3, A3] stores (Q1, A1) and
        // (Q3, A3). Q2 is dropped because it has no answer, and with several replies only the last
        // one counts.
        String sessionId = args.currentId().get();
        ConversationRegistry.clearSession(sessionId);
        String question = null;
        String answer = null;
        for (ChatEntry entry : messages) {
            if (entry.isFromUser()) {
                addRestoredExchange(sessionId, question, answer);
                question = entry.getText();
                answer = null;
            } else if (question != null) {
                answer = entry.getText();
            }
        }
        // The last pair is flushed after the loop, since only a following question triggers the
        // flush inside it.
        addRestoredExchange(sessionId, question, answer);
    }

    private static void addRestoredExchange(String sessionId, String question, String answer) {
        // Error replies are left out, so the service never treats a failure notice as a real
        // earlier answer.
        if (question != null && answer != null && !answer.startsWith(ERROR_PREFIX)) {
            ConversationRegistry.addExchange(sessionId, question, answer);
        }
    }
}
