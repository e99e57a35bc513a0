/*
 * Keeps the local MCP server's tools in a name-keyed map filled by the constructor. listTools
 * turns each tool's argument record into a JSON object schema by reflecting on its components,
 * flattening nested records into one level. call looks the tool up, builds its argument record
 * from the JSON arguments by the same flattening rule, runs the handler and wraps the text or
 * error in a ToolResult. Because the schema and the parsing both walk the record components, a
 * component added to an argument record appears in both.
 */
package mcp.tools;

import java.lang.reflect.Constructor;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.pmw.tinylog.Logger;

import com.fasterxml.jackson.databind.JsonNode;
import com.mongodb.MongoException;

import app.utils.connman.ConnectionManager;

/**
 * The tools the local MCP server offers: their names, descriptions and input schemas (drawn from the argument
 * records, nested records flattened into the same arguments object), and the dispatch of a call to the tool class.
 */
public final class McpToolRegistry {

    /** The text a tool answered with, and whether it is an error message. */
    public record ToolResult(String text, boolean isError) {
    }

    /**
     * Runs one tool with its built argument record, which is null for tools without arguments, and
     * returns the answer text. Any exception is sorted out by call.
     */
    @FunctionalInterface
    private interface Handler {
        String call(Object args) throws Exception;
    }

    /**
     * A null argsType means the tool takes no arguments. required names the properties the schema
     * marks as required.
     */
    private record Tool(String name, String description, Class<? extends Record> argsType, Set<String> required,
            Handler handler) {
    }

    /**
     * Property descriptions keyed by component name and shared by every tool. A component without
     * an entry gets no description.
     */
    private static final Map<String, String> PARAMETER_DOCS = Map.ofEntries(
            Map.entry("connectionId", "Id of an open connection, as given by list-connections"),
            Map.entry("database", "Database name"),
            Map.entry("collection", "Collection name"),
            Map.entry("filter", "Query filter as a JSON object, e.g. {\"status\": \"A\"}"),
            Map.entry("sort", "Sort as a JSON object, e.g. {\"age\": -1}"),
            Map.entry("projection", "Projection as a JSON object, e.g. {\"name\": 1}"),
            Map.entry("limit", "Most documents to return (at most 50)"),
            Map.entry("skip", "Number of documents to skip"),
            Map.entry("includeStats", "Also report document count and sizes of each collection"),
            Map.entry("includeCollectionCounts", "Also report the number of collections of each database"),
            Map.entry("sampleSize", "Number of documents to sample (default 10, at most 50)"),
            Map.entry("sampleMethod", "RANDOM_DOCS (default), FIRST_DOCS, LAST_DOCS or ALL_DOCS"));

    /**
     * Registration order is the order listTools reports. A second tool with the same name would
     * replace the first.
     */
    private final Map<String, Tool> tools = new LinkedHashMap<>();

    public McpToolRegistry(ConnectionManager connections) {
        ListConnectionsTool listConnections = new ListConnectionsTool(connections);
        ListDatabasesTool listDatabases = new ListDatabasesTool(connections);
        ListCollectionsTool listCollections = new ListCollectionsTool(connections);
        FindDocumentsTool find = new FindDocumentsTool(connections);
        SampleDocumentsTool sample = new SampleDocumentsTool(connections);
        CollectionStatsTool stats = new CollectionStatsTool(connections);
        ListIndexesTool indexes = new ListIndexesTool(connections);
        QueryExplainTool explain = new QueryExplainTool(connections);

        // list-connections has no argument record, so its schema has no properties and its handler
        // gets null.
        add(new Tool("list-connections", "Lists the MongoDB connections open in the application.", null, Set.of(),
                args -> listConnections.execute()));
        add(new Tool("list-databases", "Lists the databases of a connection with their sizes.", ListDatabasesArgs.class,
                Set.of("connectionId"), args -> listDatabases.listDatabases((ListDatabasesArgs) args)));
        add(new Tool("list-collections", "Lists the collections and views of a database, optionally with statistics.",
                CollectionStatsArgs.class, Set.of("connectionId", "database"),
                args -> listCollections.listCollections((CollectionStatsArgs) args)));
        add(new Tool("find", "Finds documents in a collection (at most 50, each cut at 4 KB, 30 s time limit).",
                FindArgs.class, Set.of("connectionId", "database", "collection"),
                args -> find.findDocuments((FindArgs) args)));
        add(new Tool("sample-documents", "Samples documents of a collection to show the shape of its data.",
                SamplingSpec.class, Set.of("connectionId", "database", "collection"),
                args -> sample.sampleDocuments((SamplingSpec) args)));
        add(new Tool("collection-stats", "Reports document count, sizes and index sizes of a collection.",
                StatsArgs.class, Set.of("connectionId", "database", "collection"),
                args -> stats.getCollectionStats((StatsArgs) args)));
        add(new Tool("list-indexes", "Lists the indexes of a collection with their keys, type and options.",
                ListIndexesArgs.class, Set.of("connectionId", "database", "collection"),
                args -> indexes.listIndexes((ListIndexesArgs) args)));
        add(new Tool("explain", "Explains a find query with execution statistics and flags collection scans.",
                ExplainArgs.class, Set.of("connectionId", "database", "collection"),
                args -> explain.explainQuery((ExplainArgs) args)));
    }

    private void add(Tool tool) {
        tools.put(tool.name(), tool);
    }

    /** The tool descriptors of an MCP tools/list answer. */
    public List<Map<String, Object>> listTools() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Tool tool : tools.values()) {
            Map<String, Object> properties = new LinkedHashMap<>();
            if (tool.argsType() != null) {
                addProperties(tool.argsType(), properties);
            }
            Map<String, Object> schema = new LinkedHashMap<>();
            schema.put("type", "object");
            schema.put("properties", properties);
            // Required names are kept only if the flattened properties contain them, then sorted.
            // For example, list-collections gives [connectionId, database].
            schema.put("required", tool.required().stream().filter(properties::containsKey).sorted().toList());
            Map<String, Object> descriptor = new LinkedHashMap<>();
            descriptor.put("name", tool.name());
            descriptor.put("description", tool.description());
            descriptor.put("inputSchema", schema);
            list.add(descriptor);
        }
        return list;
    }

    /**
     * Runs a tool. Bad arguments, unknown tools and server errors come back as an error result carrying the message.
     */
    public ToolResult call(String name, JsonNode arguments) {
        Tool tool = tools.get(name);
        if (tool == null) {
            return new ToolResult("Unknown tool: " + name, true);
        }
        try {
            // For tools without an argument record, the arguments are not read at all.
            Object args = tool.argsType() == null ? null : read(tool.argsType(), arguments);
            return new ToolResult(tool.handler().call(args), false);
        } catch (IllegalArgumentException | IllegalStateException e) {
            return new ToolResult(e.getMessage(), true);
        } catch (MongoException e) {
            return new ToolResult("MongoDB error: " + e.getMessage(), true);
        } catch (Exception e) {
            Logger.warn(e, "MCP tool {} failed", name);
            return new ToolResult("The tool failed: " + e, true);
        }
    }

    /**
     * A nested record component is not a property itself: its components are added to the same
     * map, so a name used at two levels is listed once, with the later definition winning. Integer
     * maps to "integer", Boolean to "boolean" and every other type to "string".
     */
    private static void addProperties(Class<?> recordType, Map<String, Object> properties) {
        for (RecordComponent component : recordType.getRecordComponents()) {
            Class<?> type = component.getType();
            if (type.isRecord()) {
                addProperties(type, properties);
                continue;
            }
            Map<String, Object> property = new LinkedHashMap<>();
            property.put("type", type == Integer.class ? "integer" : type == Boolean.class ? "boolean" : "string");
            String doc = PARAMETER_DOCS.get(component.getName());
            if (doc != null) {
                property.put("description", doc);
            }
            properties.put(component.getName(), property);
        }
    }

    /** Builds an argument record from the call's arguments; nested records read the same arguments object. */
    private static Object read(Class<?> recordType, JsonNode arguments) throws ReflectiveOperationException {
        // Collects the values in component order and calls the constructor with exactly those
        // types, so any compact constructor runs on the parsed values.
        RecordComponent[] components = recordType.getRecordComponents();
        Object[] values = new Object[components.length];
        Class<?>[] types = new Class<?>[components.length];
        for (int i = 0; i < components.length; i++) {
            Class<?> type = components[i].getType();
            types[i] = type;
            // With no arguments object, every plain component is null, but nested records are
            // still built.
            JsonNode node = arguments == null ? null : arguments.get(components[i].getName());
            if (type.isRecord()) {
                values[i] = read(type, arguments);
            } else if (node == null || node.isNull()) {
                values[i] = null;
            } else if (type == Integer.class) {
                // Accepts a JSON value that converts to int, or text that parseInt then reads,
                // such as 20 or "20". Values like true or an object are rejected with a message
                // naming the argument.
                if (!node.canConvertToInt() && !node.isTextual()) {
                    throw new IllegalArgumentException(components[i].getName() + " must be an integer");
                }
                values[i] = node.isTextual() ? parseInt(components[i].getName(), node.asText()) : node.asInt();
            } else if (type == Boolean.class) {
                // Booleans are not validated. asBoolean converts whatever value is given.
                values[i] = node.asBoolean();
            } else {
                // A JSON object given for a filter, sort or projection is passed on as its JSON text.
                values[i] = node.isContainerNode() ? node.toString() : node.asText();
            }
        }
        Constructor<?> constructor = recordType.getDeclaredConstructor(types);
        // Needed because the argument records are not public.
        constructor.setAccessible(true);
        try {
            return constructor.newInstance(values);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Unwrapping lets an IllegalArgumentException thrown by a record constructor reach
            // call as itself, so it becomes a plain error message.
            if (e.getCause() instanceof RuntimeException cause) {
                throw cause;
            }
            throw e;
        }
    }

    /**
     * Trims first, so " 10 " gives 10. Text that is not an integer becomes an
     * IllegalArgumentException naming the argument.
     */
    private static Integer parseInt(String name, String text) {
        try {
            return Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(name + " must be an integer");
        }
    }
}
