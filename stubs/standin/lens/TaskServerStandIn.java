package standin.lens;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import standin.cloud.CloudSessions;
import standin.cloud.SignedInStandIn;

/**
 * Stand-in for the remote task server, which can't be had here. A plain HTTP server on
 * 127.0.0.1 behind the cloud sign-in (bearer tokens registered in {@link #sessions()}) that keeps the
 * tasks it is sent in memory:
 * <ul>
 * <li>{@code POST /task-api/tasks} with {"name", "description", "config": {"type": ...}} checks the
 * task (name and the fields its type needs: EXPORT, IMPORT, COPY, COMPARE or AGGREGATION), stores it
 * and answers 201 {"id": ...}; an invalid task gets 400 {"error": ...}.</li>
 * <li>{@code GET /task-api/tasks} lists the caller's tasks, {@code GET /task-api/tasks/<id>} one.</li>
 * </ul>
 * The program sends to it when its URL is one of the "Remote tools" URLs of the Access Manager
 * preferences. Runs by hand: {@code java standin.lens.TaskServerStandIn [port] [sessions.json]}
 * (default port 8794); tests start it in-process with {@link #start(int)}.
 */
public final class TaskServerStandIn extends SignedInStandIn {

    private static final Map<String, List<String>> REQUIRED = Map.of(
            "EXPORT", List.of("connectionId", "database", "collection", "format", "destination"),
            "IMPORT", List.of("connectionId", "database", "collection", "format", "source"),
            "COPY", List.of("connectionId", "sourceDatabase", "sourceCollection", "targetDatabase", "targetCollection"),
            "COMPARE", List.of("sourceConnectionId", "sourceDatabaseName", "sourceCollectionName",
                    "targetConnectionId", "targetDatabaseName", "targetCollectionName", "matchFields", "compareMode"),
            "AGGREGATION", List.of("connectionId", "database", "collection", "pipeline"));
    private static final Set<String> FORMATS = Set.of("JSON", "CSV", "BSON");

    /** A stored task: its id, owner, when it arrived and the body it was sent with. */
    public record Task(String id, String owner, Instant received, JsonObject body) {
        public String type() {
            return body.getAsJsonObject("config").get("type").getAsString();
        }
    }

    private final List<Task> tasks = new ArrayList<>();

    private TaskServerStandIn(int port) throws IOException {
        super(port, "/task-api/tasks");
    }

    /** Starts the stand-in on the port (0 picks a free one). */
    public static TaskServerStandIn start(int port) throws IOException {
        TaskServerStandIn standIn = new TaskServerStandIn(port);
        standIn.server.start();
        return standIn;
    }

    /** The tasks received so far, oldest first. */
    public synchronized List<Task> getTasks() {
        return List.copyOf(tasks);
    }

    @Override
    protected void handle(HttpExchange exchange, CloudSessions.User user) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        System.out.println(method + " " + path + " by " + user.email());
        if (method.equals("POST") && path.equals("/task-api/tasks")) {
            create(exchange, user);
        } else if (method.equals("GET") && path.equals("/task-api/tasks")) {
            JsonArray array = new JsonArray();
            synchronized (this) {
                tasks.stream().filter(t -> t.owner().equals(user.email())).forEach(t -> array.add(toJson(t)));
            }
            CloudSessions.send(exchange, 200, array.toString());
        } else if (method.equals("GET") && path.startsWith("/task-api/tasks/")) {
            String id = path.substring("/task-api/tasks/".length());
            Optional<Task> task;
            synchronized (this) {
                task = tasks.stream().filter(t -> t.id().equals(id) && t.owner().equals(user.email())).findFirst();
            }
            if (task.isEmpty()) {
                CloudSessions.send(exchange, 404, "{\"error\":\"No such task\"}");
            } else {
                CloudSessions.send(exchange, 200, toJson(task.get()).toString());
            }
        } else {
            CloudSessions.send(exchange, 404, "{\"error\":\"Not found\"}");
        }
    }

    private void create(HttpExchange exchange, CloudSessions.User user) throws IOException {
        JsonElement parsed = CloudSessions.readJson(exchange);
        String problem = check(parsed);
        if (problem != null) {
            CloudSessions.send(exchange, 400, "{\"error\":" + GSON.toJson(problem) + "}");
            return;
        }
        Task task = new Task(UUID.randomUUID().toString(), user.email(), Instant.now(), parsed.getAsJsonObject());
        synchronized (this) {
            tasks.add(task);
        }
        CloudSessions.send(exchange, 201, "{\"id\":" + GSON.toJson(task.id()) + "}");
    }

    /** Why the task can't be run, or null when it can. */
    static String check(JsonElement parsed) {
        if (!parsed.isJsonObject()) {
            return "The task must be a JSON object";
        }
        JsonObject body = parsed.getAsJsonObject();
        if (!body.has("name") || body.get("name").isJsonNull() || body.get("name").getAsString().isBlank()) {
            return "The task has no name";
        }
        if (!body.has("config") || !body.get("config").isJsonObject()) {
            return "The task has no config";
        }
        JsonObject config = body.getAsJsonObject("config");
        String type = config.has("type") && !config.get("type").isJsonNull() ? config.get("type").getAsString() : "";
        List<String> required = REQUIRED.get(type);
        if (required == null) {
            return "Unknown task type '" + type + "'";
        }
        for (String field : required) {
            if (!config.has(field) || config.get(field).isJsonNull()
                    || (config.get(field).isJsonPrimitive() && config.get(field).getAsString().isBlank())) {
                return "The " + type.toLowerCase() + " task lacks '" + field + "'";
            }
        }
        if (config.has("format") && !FORMATS.contains(config.get("format").getAsString())) {
            return "Unsupported format '" + config.get("format").getAsString() + "'";
        }
        if (type.equals("EXPORT") && config.get("format").getAsString().equals("BSON")) {
            return "Exports are written as JSON or CSV";
        }
        return null;
    }

    private static JsonObject toJson(Task task) {
        JsonObject json = task.body().deepCopy();
        json.addProperty("id", task.id());
        json.addProperty("owner", task.owner());
        json.addProperty("received", task.received().toString());
        return json;
    }

    public static void main(String[] args) throws IOException {
        run(args, "standin.lens.port", 8794, TaskServerStandIn::start, "Task server stand-in");
    }
}
