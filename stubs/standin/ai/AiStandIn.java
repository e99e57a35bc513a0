/*
 * Serves the OpenAI, Azure OpenAI and Anthropic request shapes on the loopback address, but unlike
 * those services it never runs a model. handle only checks that some key is present and reads the
 * messages. answer then turns the system prompt's field list and the question's phrases into a
 * MongoDB filter, wrapped in prose and a code block. The replies built by chatReply,
 * anthropicReply and stream hold fewer fields than the real services return.
 */
package standin.ai;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the AI (LLM) service, which can't be had here. A plain HTTP server on 127.0.0.1 that answers the
 * request formats the AI helper sends - OpenAI and Azure OpenAI chat completions (also streamed as server-sent
 * events) and Anthropic messages - with an answer built from the request itself: it reads the collections and
 * fields the system prompt describes and the conditions in the question ("age greater than 30", "status is
 * active"), and writes the matching find filter, aggregation pipeline or shell script, as the system prompt asks.
 * It is not a language model and has no canned answers. Requests without an API key get status 401. The last
 * request body can be read back with GET /requests/last.
 *
 * <p>Run by hand: {@code java standin.ai.AiStandIn [port]} (default 8089), then set the AI helper's provider to
 * Azure OpenAI with the endpoint {@code http://127.0.0.1:8089}, any API key and any deployment name.
 */
public final class AiStandIn implements AutoCloseable {

    private static final Pattern FIELDS = Pattern.compile("Collection \"([^\"]+)\" has the fields: ([^\\n]*)");
    private static final Pattern FIELD = Pattern.compile("([\\w\\[\\]$]+(?:\\.[\\w\\[\\]$]+)*)(?: \\(([^)]*)\\))?");
    private static final Pattern COLLECTIONS = Pattern.compile("has the collections: ([^\\n]*)\\.");

    private final HttpServer server;
    private volatile String lastRequest = "{}";

    private AiStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on the port (0 for a free one). */
    public static AiStandIn start(int port) throws IOException {
        return new AiStandIn(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The endpoint to put into the AI helper's Azure OpenAI settings. */
    public String getEndpoint() {
        return "http://127.0.0.1:" + getPort();
    }

    public String getLastRequest() {
        return lastRequest;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        AiStandIn standIn = start(port);
        System.out.println("AI stand-in listening on " + standIn.getEndpoint());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod()) && path.equals("/requests/last")) {
                send(exchange, 200, "application/json", lastRequest);
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "application/json", error("Only POST is supported"));
                return;
            }
            boolean anthropic = path.endsWith("/messages");
            boolean chat = path.endsWith("/chat/completions");
            if (!anthropic && !chat) {
                send(exchange, 404, "application/json", error("Unknown path " + path));
                return;
            }
            if (!hasKey(exchange, anthropic)) {
                send(exchange, 401, "application/json", error("Missing or empty API key"));
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            lastRequest = body;
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            String system = anthropic && request.has("system") ? request.get("system").getAsString() : "";
            String question = "";
            for (JsonElement m : request.getAsJsonArray("messages")) {
                JsonObject message = m.getAsJsonObject();
                String role = message.get("role").getAsString();
                // Content must be a plain string here; OpenAI and Anthropic also accept an array
                // of content parts, which makes getAsString throw so the request ends as a 400,
                // and the same holds for an Anthropic system prompt given as blocks.
                String content = message.get("content").getAsString();
                if (role.equals("system")) {
                    system = content;
                } else if (role.equals("user")) {
                    question = content;
                }
            }
            String answer = answer(system, question);
            String model = request.has("model") ? request.get("model").getAsString() : deployment(path);
            // An Anthropic request asking to stream still gets one JSON body here, whereas
            // Anthropic would answer with server-sent events.
            if (anthropic) {
                send(exchange, 200, "application/json", anthropicReply(answer, model));
            } else if (request.has("stream") && request.get("stream").getAsBoolean()) {
                stream(exchange, answer, model);
            } else {
                send(exchange, 200, "application/json", chatReply(answer, model));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "application/json", error("Bad request: " + e));
        }
    }

    /**
     * Any non-blank api-key or x-api-key header, or any Bearer token, passes here; the real
     * services reject keys they did not issue, and Anthropic also requires an anthropic-version
     * header, which this stub never checks.
     */
    private static boolean hasKey(HttpExchange exchange, boolean anthropic) {
        String key = anthropic ? exchange.getRequestHeaders().getFirst("x-api-key")
                : exchange.getRequestHeaders().getFirst("api-key");
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        return (key != null && !key.isBlank()) || (auth != null && auth.startsWith("Bearer ") && auth.length() > 7);
    }

    private static String deployment(String path) {
        Matcher m = Pattern.compile("/deployments/([^/]+)/").matcher(path);
        return m.find() ? m.group(1) : "stand-in";
    }

    // ------------------------------------------------------------------ building the answer

    /** The answer to the question, in the form the system prompt asks for. */
    static String answer(String system, String question) {
        Map<String, String> fields = new LinkedHashMap<>();
        String collection = null;
        Matcher fm = FIELDS.matcher(system);
        while (fm.find()) {
            if (collection == null) {
                collection = fm.group(1);
            }
            Matcher f = FIELD.matcher(fm.group(2));
            while (f.find()) {
                fields.putIfAbsent(f.group(1), f.group(2));
            }
        }
        List<String> conditions = new ArrayList<>();
        JsonObject filter = buildFilter(question, fields, conditions);
        String filterJson = new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(filter);
        String target = collection != null ? "collection \"" + collection + "\"" : "the collection";
        String matched = conditions.isEmpty() ? "all documents (the question names no field I know"
                + (fields.isEmpty() ? "" : "; known fields: " + String.join(", ", fields.keySet())) + ")"
                : "documents where " + String.join(" and ", conditions);
        String lower = system.toLowerCase(Locale.ROOT);
        if (lower.contains("aggregation pipeline")) {
            return "This pipeline on " + target + " keeps " + matched + ".\n\n```json\n[\n  { \"$match\": "
                    + filter.toString() + " }\n]\n```";
        }
        if (lower.contains("shell script")) {
            String name = collection == null ? "collection" : collection.substring(collection.indexOf('.') + 1);
            return "This script finds " + matched + " in " + target + ".\n\n```javascript\ndb.getCollection(\"" + name
                    + "\").find(" + filter + ");\n```";
        }
        if (lower.contains("find query")) {
            return "This find query on " + target + " returns " + matched + ".\n\n```json\n" + filterJson + "\n```";
        }
        Matcher cm = COLLECTIONS.matcher(system);
        String known = cm.find() ? " The database has the collections " + cm.group(1) + "." : "";
        return "You asked: \"" + question.strip() + "\"." + known + (conditions.isEmpty() ? ""
                : "\n\nA filter for " + String.join(" and ", conditions) + ":\n\n```json\n" + filterJson + "\n```");
    }

    /** Finds "field [is|greater than|less than|...] value" for each known field the question names. */
    private static JsonObject buildFilter(String question, Map<String, String> fields, List<String> conditions) {
        JsonObject filter = new JsonObject();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            String path = field.getKey();
            String name = path.contains(".") ? path.substring(path.lastIndexOf('.') + 1) : path;
            if (name.equals("_id") || name.contains("[]")) {
                continue;
            }
            Matcher m = Pattern.compile("\\b" + Pattern.quote(name) + "\\b\\s*(?:is\\s+|are\\s+|of\\s+)?"
                    + "(greater than or equal to|less than or equal to|greater than|more than|over|above|at least|"
                    + "less than|under|below|at most|not equal to|not|equal to|equals|=|>=|<=|>|<|!=)?\\s*"
                    + "(\"([^\"]*)\"|'([^']*)'|(-?\\d+(?:\\.\\d+)?)|(true|false)|([\\w@.-]+))",
                    Pattern.CASE_INSENSITIVE).matcher(question);
            if (!m.find()) {
                continue;
            }
            String op = m.group(1) == null ? "" : m.group(1).toLowerCase(Locale.ROOT);
            JsonElement value;
            String shown;
            if (m.group(5) != null) {
                value = new com.google.gson.JsonPrimitive(m.group(5).contains(".")
                        ? (Number) Double.valueOf(m.group(5)) : (Number) Long.valueOf(m.group(5)));
                shown = m.group(5);
            } else if (m.group(6) != null) {
                value = new com.google.gson.JsonPrimitive(Boolean.parseBoolean(m.group(6)));
                shown = m.group(6);
            } else {
                String text = m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(7);
                if (op.isEmpty() && isFiller(text)) {
                    continue;
                }
                value = new com.google.gson.JsonPrimitive(text);
                shown = "\"" + text + "\"";
            }
            String mongoOp = switch (op) {
                case "greater than", "more than", "over", "above", ">" -> "$gt";
                case "greater than or equal to", "at least", ">=" -> "$gte";
                case "less than", "under", "below", "<" -> "$lt";
                case "less than or equal to", "at most", "<=" -> "$lte";
                case "not", "not equal to", "!=" -> "$ne";
                default -> null;
            };
            if (mongoOp == null) {
                filter.add(path, value);
                conditions.add(path + " is " + shown);
            } else {
                JsonObject comparison = new JsonObject();
                comparison.add(mongoOp, value);
                filter.add(path, comparison);
                conditions.add(path + " " + (op.startsWith("not") || op.equals("!=") ? "is not" : op) + " " + shown);
            }
        }
        return filter;
    }

    private static boolean isFiller(String word) {
        return List.of("and", "or", "the", "a", "an", "in", "with", "field", "value", "for", "from", "where", "that")
                .contains(word.toLowerCase(Locale.ROOT));
    }

    // ------------------------------------------------------------------ replies

    private static String chatReply(String answer, String model) {
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", answer);
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("message", message);
        choice.addProperty("finish_reason", "stop");
        JsonArray choices = new JsonArray();
        choices.add(choice);
        JsonObject reply = new JsonObject();
        // OpenAI chat completions also carry created and usage; this reply has neither.
        reply.addProperty("id", "chatcmpl-standin-" + System.nanoTime());
        reply.addProperty("object", "chat.completion");
        reply.addProperty("model", model);
        reply.add("choices", choices);
        return reply.toString();
    }

    private static String anthropicReply(String answer, String model) {
        JsonObject text = new JsonObject();
        text.addProperty("type", "text");
        text.addProperty("text", answer);
        JsonArray content = new JsonArray();
        content.add(text);
        JsonObject reply = new JsonObject();
        // Anthropic messages also carry stop_sequence and usage, which this reply leaves out.
        reply.addProperty("id", "msg_standin_" + System.nanoTime());
        reply.addProperty("type", "message");
        reply.addProperty("role", "assistant");
        reply.addProperty("model", model);
        reply.add("content", content);
        reply.addProperty("stop_reason", "end_turn");
        return reply.toString();
    }

    /** Sends the answer as chat completion chunks (server-sent events), a few words at a time. */
    private static void stream(HttpExchange exchange, String answer, String model) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        Gson gson = new Gson();
        try (OutputStream out = exchange.getResponseBody()) {
            for (String piece : answer.split("(?<= )")) {
                JsonObject delta = new JsonObject();
                delta.addProperty("content", piece);
                JsonObject choice = new JsonObject();
                choice.addProperty("index", 0);
                choice.add("delta", delta);
                JsonArray choices = new JsonArray();
                choices.add(choice);
                // Chunks here have no id or created field, and no chunk sets finish_reason before
                // [DONE], unlike OpenAI's stream.
                JsonObject chunk = new JsonObject();
                chunk.addProperty("object", "chat.completion.chunk");
                chunk.addProperty("model", model);
                chunk.add("choices", choices);
                out.write(("data: " + gson.toJson(chunk) + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * This OpenAI-style error shape also goes to Anthropic callers, though Anthropic's errors
     * carry a top-level type of error around the error object.
     */
    private static String error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonObject root = new JsonObject();
        root.add("error", error);
        return root.toString();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
