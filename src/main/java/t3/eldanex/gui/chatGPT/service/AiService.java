/*
 * Builds and sends one chat request per question and returns the answer text. send copies the
 * conversation, and complete checks the connection info. buildRequest shapes the JSON and headers
 * for each provider. The answer is read whole by readAnswer, or chunk by chunk by readStream, and
 * is then stored as a user/assistant pair. The info, streaming and listener fields are volatile
 * and read once per request, so other threads may change them; history and the database context
 * are guarded by the object's lock. Subclasses hook in through registerRequest.
 */
package t3.eldanex.gui.chatGPT.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.utils.connman.Connection;
import t3.eldanex.gui.chatGPT.AiSettings;
import t3.eldanex.gui.chatGPT.memory.ConversationRegistry;
import t3.eldanex.gui.chatGPT.model.RequestBuilder;
import t3.utils.connman.ai.ProviderType;
import t3.utils.connman.info.ConnectionInfo;
import t3.utils.settings.stores.AiPreferences;

/**
 * Talks to the chosen AI service over its HTTP API (OpenAI and Azure OpenAI chat completions, Anthropic messages):
 * sends a question with the system prompt and the conversation so far, and returns the answer. The endpoint, model
 * and API key come from the AI helper's preferences. Subclasses decide whether answers are streamed.
 */
public abstract class AiService {

    /** The Azure OpenAI REST API version the requests use. */
    static final String AZURE_API_VERSION = "2024-06-01";
    /**
     * Used when no model is set. Azure uses the model as the deployment name in the URL instead.
     */
    static final String DEFAULT_OPENAI_MODEL = "gpt-4o-mini";
    static final String DEFAULT_CLAUDE_MODEL = "claude-3-5-sonnet-latest";
    /**
     * The timeout set on each request in buildRequest; the shared client below separately waits up
     * to 20 seconds to connect.
     */
    static final Duration TIMEOUT = Duration.ofSeconds(120);

    /**
     * A single client serves every service instance, so connections can be reused across requests.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build();

    protected final AiPreferences settings;
    /** The in-tab helper's conversation: alternating user and assistant messages. */
    private final List<String[]> history = new ArrayList<>();
    /**
     * refresh replaces it as a whole. Methods copy it to a local first, so one request sees one
     * consistent set of settings.
     */
    protected volatile ConnectionInfo info;
    protected volatile boolean streaming;
    protected volatile BiConsumer<String, String> stepListener;
    protected volatile Consumer<String> partialListener;
    /**
     * connection and database are set together under the lock by setConnection. While they are
     * null, the system prompt gets no database context.
     */
    private Connection connection;
    private String database;
    /** Context about the connected database, built once after each flush. */
    private String databaseContext;

    /**
     * refresh runs here, so info is set before any request can be made.
     */
    protected AiService(AiPreferences settings) {
        this.settings = settings;
        refresh();
    }

    /** A service for the current settings. */
    public static AiService instance() {
        // Always the non-streaming, untracked kind, created fresh with its own empty history on
        // each call.
        return new AzureAiService(AiPreferences.getInstance());
    }

    /** The service in use: provider, endpoint, model. */
    public ConnectionInfo provider() {
        return info;
    }

    public boolean isEnabled() {
        return AiSettings.isEnabled();
    }

    /** Enabled, with an API key and an endpoint, so questions can be sent. */
    public boolean isAvailable() {
        // info is read once, so both checks look at the same settings.
        ConnectionInfo current = info;
        return isEnabled() && current.hasApiKey() && StringUtils.isNotBlank(current.endpoint());
    }

    /** Reads the settings again (after they were changed in Preferences). */
    public void refresh() {
        // Only the connection info is read again; the history and the database context stay.
        info = settings.getConnectionInfo();
    }

    /** Forgets the database context, so it is read again for the next question. */
    public synchronized void flush() {
        databaseContext = null;
    }

    /** Starts a new conversation. */
    public synchronized void resetChat() {
        history.clear();
    }

    /** The database questions are about; its collections are named to the service. */
    public synchronized void setConnection(Connection connection, String database) {
        this.connection = connection;
        this.database = database;
        // Clearing the cached context makes the next question list the collections of the new
        // database.
        this.databaseContext = null;
    }

    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    /** Told (name, arguments as JSON) of each step the service takes before answering. */
    public void setStepListener(BiConsumer<String, String> stepListener) {
        this.stepListener = stepListener;
    }

    /** Given the answer so far while it streams in. */
    public void setPartialListener(Consumer<String> partialListener) {
        this.partialListener = partialListener;
    }

    /**
     * Asks the question of the in-tab conversation and returns the answer, which joins the conversation.
     *
     * @throws IOException when the service can't be reached or refuses the request ("status code NNN")
     */
    public String send(RequestBuilder request) throws IOException, InterruptedException {
        List<String[]> messages;
        synchronized (this) {
            // The history is copied under the lock, and the request runs outside it, so the
            // network wait blocks no other synchronized call. The question and answer are added
            // only after the request succeeds, so a failed request leaves the conversation
            // unchanged.
            messages = new ArrayList<>(history);
        }
        String answer = complete(systemPrompt(request), messages, request.getQuestion());
        synchronized (this) {
            history.add(new String[] {"user", request.getQuestion()});
            history.add(new String[] {"assistant", answer});
        }
        return answer;
    }

    /**
     * Asks the question in the conversation kept under the session id (see {@link ConversationRegistry}).
     */
    public String send(String sessionId, RequestBuilder request) throws IOException, InterruptedException {
        // Here ConversationRegistry holds the conversation instead of the in-tab history, and gets
        // the new exchange only after success.
        String answer = complete(systemPrompt(request), ConversationRegistry.getMessages(sessionId), request.getQuestion());
        ConversationRegistry.addExchange(sessionId, request.getQuestion(), answer);
        return answer;
    }

    /** Sends the request; {@code messages} are earlier {role, text} pairs. */
    protected String complete(String system, List<String[]> messages, String question) throws IOException, InterruptedException {
        ConnectionInfo current = info;
        // Missing settings fail with IllegalStateException before any network use; failures from
        // the service come as IOException instead.
        if (!current.hasApiKey()) {
            throw new IllegalStateException("No API key is set for " + current.getProviderName());
        }
        if (StringUtils.isBlank(current.endpoint())) {
            throw new IllegalStateException("No endpoint is set for " + current.getProviderName());
        }
        // Requests to the Anthropic messages API never get a stream flag, so those answers are
        // always read whole, whatever setStreaming said.
        boolean stream = streaming && current.provider() != ProviderType.CLAUDEAI;
        HttpRequest request = buildRequest(current, system, messages, question, stream);
        Logger.debug("AI request to {}", request.uri());
        // Sent asynchronously so the future can be registered and cancelled; the calling thread
        // still blocks on get.
        CompletableFuture<HttpResponse<InputStream>> future = HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream());
        registerRequest(future);
        HttpResponse<InputStream> response;
        try {
            response = future.get();
        } catch (ExecutionException e) {
            // A network failure is rethrown as the original IOException; any other cause is
            // wrapped, keeping the cause.
            Throwable cause = e.getCause();
            if (cause instanceof IOException io) {
                throw io;
            }
            throw new IOException(cause.getMessage(), cause);
        } catch (java.util.concurrent.CancellationException e) {
            // A cancelled future, for example from RequestRegistry.cancelRequests, reaches the
            // caller as an InterruptedException.
            throw new InterruptedException("The request was cancelled");
        }
        // try-with-resources closes the body stream on every path, including an error status.
        try (InputStream body = response.body()) {
            if (response.statusCode() != 200) {
                String text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
                // Any status other than 200 reads the whole body to put the service's message into
                // the exception. For example, a 401 with {"error":{"message":"bad key"}} gives
                // "...status code 401: bad key".
                throw new IOException("The AI service answered with status code " + response.statusCode() + ": " + errorMessage(text));
            }
            // A streamed body is read as server-sent events; otherwise the whole JSON is parsed
            // according to the provider.
            return stream ? readStream(body) : readAnswer(current.provider(), new String(body.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Lets a subclass track the request so it can be cancelled. */
    protected void registerRequest(CompletableFuture<?> request) {
    }

    private String systemPrompt(RequestBuilder request) {
        String context = databaseContext();
        // When there is database context, it is appended on a new line after the request's own
        // system prompt.
        return context == null ? request.getSystemPrompt() : request.getSystemPrompt() + "\n" + context;
    }

    /** Names the collections of the connected database, reading them once per flush. */
    private synchronized String databaseContext() {
        // Returns the cached context, or null when no connected database is set. The collections
        // are listed only once, until flush or setConnection clears the cache.
        if (databaseContext != null || connection == null || database == null || !connection.isConnected()) {
            return databaseContext;
        }
        BiConsumer<String, String> steps = stepListener;
        if (steps != null) {
            // The step listener is told of the lookup as a step named list_collections, with the
            // database as its JSON argument.
            steps.accept("list_collections", "{\"database\":\"" + database + "\"}");
        }
        try {
            List<String> collections = connection.listCollections(database, false, true);
            databaseContext = "The database \"" + database + "\" has the collections: " + String.join(", ", collections) + ".";
        } catch (RuntimeException e) {
            Logger.warn(e, "Collections of {} could not be listed for the AI helper", database);
            // If listing fails, only the database name is given. This shorter context is cached
            // too, so the listing is not tried again until the next flush.
            databaseContext = "The database is \"" + database + "\".";
        }
        return databaseContext;
    }

    private static HttpRequest buildRequest(ConnectionInfo info, String system, List<String[]> messages, String question,
            boolean stream) {
        // A trailing slash on the endpoint is dropped before a path is appended, so an endpoint
        // ending in /v1/ and one ending in /v1 give the same request URI.
        String base = StringUtils.removeEnd(info.endpoint().trim(), "/");
        JsonObject body = new JsonObject();
        JsonArray list = new JsonArray();
        HttpRequest.Builder builder;
        // For Anthropic, the key goes in x-api-key, the model falls back to the default, output is
        // capped at 2048 tokens, and the system prompt is a top-level field rather than a message.
        if (info.provider() == ProviderType.CLAUDEAI) {
            builder = HttpRequest.newBuilder(URI.create(base + "/messages"))
                    .header("x-api-key", info.apiKey()).header("anthropic-version", "2023-06-01");
            body.addProperty("model", StringUtils.defaultIfBlank(info.model(), DEFAULT_CLAUDE_MODEL));
            body.addProperty("max_tokens", 2048);
            body.addProperty("system", system);
        } else {
            if (info.provider() == ProviderType.AZUREAI) {
                // Azure selects the model through the deployment segment of the path, so the body
                // carries no model field.
                builder = HttpRequest.newBuilder(URI.create(base + "/openai/deployments/" + info.model()
                        + "/chat/completions?api-version=" + AZURE_API_VERSION)).header("api-key", info.apiKey());
            } else {
                builder = HttpRequest.newBuilder(URI.create(base + "/chat/completions"))
                        .header("Authorization", "Bearer " + info.apiKey());
                body.addProperty("model", StringUtils.defaultIfBlank(info.model(), DEFAULT_OPENAI_MODEL));
            }
            // For both OpenAI-style APIs the system prompt is the first message, ahead of the
            // history.
            list.add(message("system", system));
            body.addProperty("stream", stream);
        }
        // History pairs keep their stored order, and the new question always goes last as a user
        // message.
        for (String[] m : messages) {
            list.add(message(m[0], m[1]));
        }
        list.add(message("user", question));
        body.add("messages", list);
        return builder.timeout(TIMEOUT).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)).build();
    }

    private static JsonObject message(String role, String content) {
        JsonObject m = new JsonObject();
        m.addProperty("role", role);
        m.addProperty("content", content);
        return m;
    }

    private static String readAnswer(ProviderType provider, String json) throws IOException {
        try {
            // Anthropic answers are a content array whose text parts are joined in order.
            // OpenAI-style answers take the first choice's message content.
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (provider == ProviderType.CLAUDEAI) {
                StringBuilder text = new StringBuilder();
                for (JsonElement part : root.getAsJsonArray("content")) {
                    if (part.getAsJsonObject().has("text")) {
                        text.append(part.getAsJsonObject().get("text").getAsString());
                    }
                }
                return text.toString();
            }
            return root.getAsJsonArray("choices").get(0).getAsJsonObject().getAsJsonObject("message")
                    .get("content").getAsString();
        } catch (RuntimeException e) {
            // Any shape mismatch, such as a missing field or a body that is not JSON, becomes an
            // IOException quoting at most 200 characters of the body.
            throw new IOException("The AI service's answer could not be read: " + StringUtils.abbreviate(json, 200), e);
        }
    }

    /** Reads a server-sent event stream of chat completion chunks, passing the text so far to the listener. */
    private String readStream(InputStream body) throws IOException {
        StringBuilder answer = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(body, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // Only lines starting with data: carry chunks; event names, comments and blank
            // separator lines are skipped.
            if (!line.startsWith("data:")) {
                continue;
            }
            String data = line.substring(5).trim();
            // The [DONE] marker ends reading even if the connection stays open.
            if ("[DONE]".equals(data)) {
                break;
            }
            JsonArray choices = JsonParser.parseString(data).getAsJsonObject().getAsJsonArray("choices");
            // Chunks without choices add nothing.
            if (choices == null || choices.isEmpty()) {
                continue;
            }
            JsonObject delta = choices.get(0).getAsJsonObject().getAsJsonObject("delta");
            // A chunk whose content is missing or null adds nothing. The listener, read once per
            // chunk, is given the whole answer so far, not just the new piece.
            if (delta != null && delta.has("content") && !delta.get("content").isJsonNull()) {
                answer.append(delta.get("content").getAsString());
                Consumer<String> partial = partialListener;
                if (partial != null) {
                    partial.accept(answer.toString());
                }
            }
        }
        return answer.toString();
    }

    private static String errorMessage(String body) {
        try {
            // Prefers error.message from a JSON body, then the error element written as JSON. Any
            // other body is used as it is, shortened to at most 300 characters.
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            if (root.has("error")) {
                JsonElement error = root.get("error");
                return error.isJsonObject() && error.getAsJsonObject().has("message")
                        ? error.getAsJsonObject().get("message").getAsString() : error.toString();
            }
        } catch (RuntimeException ignored) {
            // not JSON: the body itself is the message
        }
        return StringUtils.abbreviate(body, 300);
    }
}
