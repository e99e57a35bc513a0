/*
 * Routes each command through an in-memory MongoDB backend. It answers the profiler, explain,
 * collStats index sizes, index hiding, views, search indexes and the user and role commands
 * itself, and passes every other command to the base class. Replies follow MongoDB's shape, but
 * plans come from QueryPlanner and sizes are estimated from text lengths rather than measured by a
 * storage engine.
 */
package standin.mongo;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoDatabase;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.backend.memory.MemoryDatabase;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import io.netty.channel.Channel;

/**
 * The in-memory backend of the MongoDB stand-in with the server commands mongo-java-server lacks, doing their
 * work on the backend's data: unique indexes with a partial filter, the database profiler (profile, system.profile), explain with the stages of the
 * query plan, collStats index sizes, hiding indexes (collMod), views (ViewStore) and Atlas Search indexes (createSearchIndexes,
 * updateSearchIndex, dropSearchIndex, $listSearchIndexes), and the user and role commands (UserRoleCommands), currentOp and killOp (CurrentOps), listCollections on admin. Search can be switched off with the system property
 * standin.mongo.search=false (the commands then fail with error 31082, as on a deployment without search).
 */
public class StandInBackend extends MemoryBackend {

    /** Commands the profiler records. */
    private static final Set<String> PROFILED = Set.of("find", "aggregate", "count", "distinct", "insert", "update",
            "delete", "findandmodify");

    private final ProfilerStore profiler = new ProfilerStore();
    private final CurrentOps operations = new CurrentOps();
    private final CommandHandler userRoles = new UserRoleCommands();
    private final ViewStore views = new ViewStore();
    private final SearchIndexStore searchIndexes;

    public StandInBackend() {
        this(!"false".equalsIgnoreCase(System.getProperty("standin.mongo.search")));
    }

    public StandInBackend(boolean searchEnabled) {
        this.searchIndexes = new SearchIndexStore(searchEnabled);
    }

    @Override
    public MemoryDatabase openOrCreateDatabase(String databaseName) {
        return new StandInDatabase(databaseName, getCursorRegistry());
    }

    /** Each command is an operation of currentOp while it runs; currentOp and killOp are answered from those. */
    @Override
    public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
        Document operationsReply = operations.handle(channel, databaseName, command, query);
        if (operationsReply != null) {
            return operationsReply;
        }
        long opid = operations.begin(channel, databaseName, command, query);
        try {
            return runCommand(channel, databaseName, command, query);
        } finally {
            operations.end(opid);
        }
    }

    private Document runCommand(Channel channel, String databaseName, String command, Document query) {
        String name = command.toLowerCase(Locale.ROOT);
        Document userRoleReply = userRoles.handle(channel, databaseName, command, query);
        if (userRoleReply != null) {
            return userRoleReply;
        }
        if ((name.equals("find") || name.equals("aggregate"))
                && views.onView(resolveDatabase(databaseName), command, query) instanceof Document onView) {
            return runCommand(channel, databaseName, "aggregate", onView);
        }
        switch (name) {
            case "create":
                if (query.containsKey("viewOn")) {
                    return views.create(resolveDatabase(databaseName), query);
                }
                break;
            case "listcollections":
                // the base class sends every command on admin to its admin commands, which lack listCollections
                return views.list(resolveDatabase(databaseName), query, "admin".equals(databaseName)
                        ? resolveDatabase(databaseName).handleCommand(channel, command, query, this::resolveDatabase, oplog)
                        : super.handleCommand(channel, databaseName, command, query));
            case "profile":
                return profiler.profile(databaseName, query);
            case "explain":
                return explain(channel, databaseName, query);
            case "collstats":
                return addIndexSizes(databaseName, super.handleCommand(channel, databaseName, command, query));
            case "collmod":
                if (query.get("index") instanceof Document index) {
                    return hideIndex(databaseName, (String) query.get(command), index);
                }
                break;
            case "createsearchindexes":
                return searchIndexes.create(resolveDatabase(databaseName), (String) query.get(command), (List<?>) query.get("indexes"));
            case "updatesearchindex":
                return searchIndexes.update(resolveDatabase(databaseName), (String) query.get(command), query);
            case "dropsearchindex":
                return searchIndexes.drop(resolveDatabase(databaseName), (String) query.get(command), query);
            case "drop":
                if (views.drop(resolveDatabase(databaseName), (String) query.get(command))) {
                    return new Document("ns", databaseName + "." + query.get(command)).append("ok", 1.0);
                }
                searchIndexes.dropCollection(databaseName + "." + query.get(command));
                break;
            case "aggregate":
                if (query.get("pipeline") instanceof List<?> pipeline && !pipeline.isEmpty()
                        && pipeline.get(0) instanceof Document first && first.containsKey("$listSearchIndexes")) {
                    return listSearchIndexes(databaseName, (String) query.get(command), (Document) first.get("$listSearchIndexes"));
                }
                break;
            default:
                break;
        }
        // Only the commands in PROFILED are recorded, and never on admin, while MongoDB's profiler
        // at level 2 also records getMore and other commands.
        if (PROFILED.contains(name) && !"admin".equals(databaseName) && profiler.isOn(databaseName)) {
            return profiled(channel, databaseName, command, query);
        }
        return super.handleCommand(channel, databaseName, command, query);
    }

    // ------------------------------------------------------------------ profiler

    /** Runs the command and writes what it did into system.profile. */
    private Document profiled(Channel channel, String databaseName, String command, Document query) {
        long started = System.nanoTime();
        Document reply = null;
        RuntimeException failure = null;
        try {
            reply = super.handleCommand(channel, databaseName, command, query);
        } catch (RuntimeException e) {
            failure = e;
        }
        long millis = (System.nanoTime() - started) / 1_000_000;
        try {
            MongoDatabase database = resolveDatabase(databaseName);
            Document entry = describe(database, command, query, reply, millis, channel);
            if (failure != null) {
                entry.append("ok", 0.0).append("errMsg", failure.getMessage());
                if (failure instanceof MongoServerError error) {
                    entry.append("errCode", error.getCode()).append("errName", error.getCodeName());
                }
            }
            profiler.record(database, entry);
        } catch (RuntimeException e) {
            // the profiler never fails the operation it records
        }
        if (failure != null) {
            throw failure;
        }
        return reply;
    }

    private Document describe(MongoDatabase database, String command, Document query, Document reply, long millis, Channel channel) {
        String name = command.toLowerCase(Locale.ROOT);
        String collection = String.valueOf(query.get(command));
        String namespace = database.getDatabaseName() + "." + collection;
        switch (name) {
            case "find": {
                Document entry = ProfilerStore.entry("query", namespace, query, millis, channel);
                Document filter = document(query.get("filter"));
                Document sort = document(query.get("sort"));
                Document projection = document(query.get("projection"));
                QueryPlanner.Plan plan = QueryPlanner.plan(database, collection, filter, sort, projection,
                        number(query.get("skip")), Math.abs(number(query.get("limit"))));
                ProfilerStore.addPlan(entry, plan, new Document("filter", ProfilerStore.shapeOf(filter))
                        .append("sort", ProfilerStore.shapeOf(sort)).append("projection", ProfilerStore.shapeOf(projection)));
                return entry.append("nreturned", batchSize(reply)).append("responseLength", size(reply));
            }
            case "aggregate": {
                Document entry = ProfilerStore.entry("command", namespace, query, millis, channel);
                List<?> pipeline = query.get("pipeline") instanceof List<?> list ? list : List.of();
                Document filter = !pipeline.isEmpty() && pipeline.get(0) instanceof Document first
                        && first.get("$match") instanceof Document match ? match : new Document();
                QueryPlanner.Plan plan = QueryPlanner.plan(database, collection, filter, null, null, 0, 0);
                ProfilerStore.addPlan(entry, plan, new Document("pipeline", ProfilerStore.shapeOf(pipeline)));
                return entry.append("nreturned", batchSize(reply)).append("responseLength", size(reply));
            }
            case "count":
            case "distinct": {
                Document entry = ProfilerStore.entry("command", namespace, query, millis, channel);
                Document filter = document(query.get("query"));
                QueryPlanner.Plan plan = QueryPlanner.plan(database, collection, filter, null, null, 0, 0);
                ProfilerStore.addPlan(entry, plan, new Document(name, ProfilerStore.shapeOf(filter)));
                return entry.append("responseLength", size(reply));
            }
            case "findandmodify": {
                Document entry = ProfilerStore.entry("command", namespace, query, millis, channel);
                Document filter = document(query.get("query"));
                QueryPlanner.Plan plan = QueryPlanner.plan(database, collection, filter, document(query.get("sort")), null, 0, 1);
                ProfilerStore.addPlan(entry, plan, new Document("findAndModify", ProfilerStore.shapeOf(filter)));
                return entry.append("responseLength", size(reply));
            }
            case "insert": {
                Document entry = ProfilerStore.entry("insert", namespace, query, millis, channel);
                return entry.append("ninserted", reply == null ? 0 : number(reply.get("n")));
            }
            case "update":
            case "delete": {
                String statements = name.equals("update") ? "updates" : "deletes";
                List<?> list = query.get(statements) instanceof List<?> all ? all : List.of();
                Document statement = !list.isEmpty() && list.get(0) instanceof Document first ? first : new Document();
                Document recorded = new Document(command, collection);
                recorded.putAll(statement);
                Document entry = ProfilerStore.entry(name.equals("update") ? "update" : "remove", namespace, recorded, millis, channel);
                Document filter = document(statement.get("q"));
                QueryPlanner.Plan plan = QueryPlanner.plan(database, collection, filter, null, null, 0, 0);
                ProfilerStore.addPlan(entry, plan, new Document(name, ProfilerStore.shapeOf(filter)));
                if (name.equals("update")) {
                    entry.append("nMatched", reply == null ? 0 : number(reply.get("n")))
                            .append("nModified", reply == null ? 0 : number(reply.get("nModified")));
                } else {
                    entry.append("ndeleted", reply == null ? 0 : number(reply.get("n")));
                }
                return entry;
            }
            default:
                return ProfilerStore.entry("command", namespace, query, millis, channel);
        }
    }

    private static Document document(Object value) {
        return value instanceof Document document ? document : new Document();
    }

    private static int number(Object value) {
        return value instanceof Number number ? number.intValue() : 0;
    }

    private static int batchSize(Document reply) {
        if (reply != null && reply.get("cursor") instanceof Document cursor && cursor.get("firstBatch") instanceof List<?> batch) {
            return batch.size();
        }
        return 0;
    }

    /**
     * responseLength is the length of the reply's toString text, while MongoDB reports the size in
     * bytes of the BSON reply.
     */
    private static int size(Document reply) {
        return reply == null ? 0 : reply.toString().length();
    }

    // ------------------------------------------------------------------ explain

    /** explain of find, aggregate, count, distinct, update, delete and findAndModify. */
    private Document explain(Channel channel, String databaseName, Document query) {
        if (!(query.get("explain") instanceof Document inner) || inner.isEmpty()) {
            throw new MongoServerError(9, "FailedToParse", "explain command requires a nested object");
        }
        String verbosity = query.get("verbosity") instanceof String given ? given : "allPlansExecution";
        boolean withStats = !"queryPlanner".equals(verbosity);
        String command = inner.keySet().iterator().next();
        String name = command.toLowerCase(Locale.ROOT);
        String collection = String.valueOf(inner.get(command));
        MongoDatabase database = resolveDatabase(databaseName);
        long started = System.nanoTime();
        Document filter;
        Document sort = null;
        Document projection = null;
        int skip = 0;
        int limit = 0;
        String wrapper = null;
        List<?> pipeline = null;
        switch (name) {
            case "find":
                filter = document(inner.get("filter"));
                sort = document(inner.get("sort"));
                projection = document(inner.get("projection"));
                skip = number(inner.get("skip"));
                limit = Math.abs(number(inner.get("limit")));
                break;
            case "aggregate":
                pipeline = inner.get("pipeline") instanceof List<?> list ? list : List.of();
                filter = !pipeline.isEmpty() && pipeline.get(0) instanceof Document first
                        && first.get("$match") instanceof Document match ? match : new Document();
                break;
            case "count":
                filter = document(inner.get("query"));
                wrapper = "COUNT";
                break;
            case "distinct":
                filter = document(inner.get("query"));
                break;
            case "findandmodify":
                filter = document(inner.get("query"));
                sort = document(inner.get("sort"));
                limit = 1;
                wrapper = inner.containsKey("remove") && Boolean.TRUE.equals(inner.get("remove")) ? "DELETE" : "UPDATE";
                break;
            case "update":
            case "delete": {
                List<?> list = inner.get(name.equals("update") ? "updates" : "deletes") instanceof List<?> all ? all : List.of();
                Document statement = !list.isEmpty() && list.get(0) instanceof Document first ? first : new Document();
                filter = document(statement.get("q"));
                wrapper = name.equals("update") ? "UPDATE" : "DELETE";
                break;
            }
            default:
                throw new MongoServerError(2, "BadValue", "Explain is not supported for the command " + command);
        }
        QueryPlanner.Plan plan = QueryPlanner.plan(database, collection, filter, sort, projection, skip, limit);
        Document winning = plan.winningPlan();
        Document stages = plan.executionStages();
        if (wrapper != null) {
            winning = new Document("stage", wrapper).append("inputStage", winning);
            // The wrapping stage always reports executionTimeMillisEstimate 0, whatever the run
            // took.
            stages = new Document("stage", wrapper).append("nReturned", "COUNT".equals(wrapper) ? 0 : plan.nReturned())
                    .append("executionTimeMillisEstimate", 0).append("inputStage", stages);
        }
        long millis = (System.nanoTime() - started) / 1_000_000;
        Document planner = new Document("namespace", databaseName + "." + collection).append("indexFilterSet", false)
                .append("parsedQuery", filter).append("winningPlan", winning).append("rejectedPlans", List.of());
        Document answer = new Document("explainVersion", "1").append("queryPlanner", planner);
        // With allPlansExecution the reply gets only executionStats, without the allPlansExecution
        // array that MongoDB adds inside it.
        if (withStats) {
            answer.append("executionStats", new Document("executionSuccess", true).append("nReturned", plan.nReturned())
                    .append("executionTimeMillis", millis).append("totalKeysExamined", plan.keysExamined())
                    .append("totalDocsExamined", plan.docsExamined()).append("executionStages", stages));
        }
        // The later pipeline stages come back raw under stages, beside a top-level queryPlanner,
        // whereas MongoDB puts the plan inside a leading $cursor entry of that array.
        if (pipeline != null && pipeline.size() > (filter.isEmpty() ? 0 : 1)) {
            // the stages after the leading $match run after the cursor's plan
            answer.append("stages", pipeline.subList(filter.isEmpty() ? 0 : 1, pipeline.size()));
        }
        Document serverInfo = new Document("host", "127.0.0.1").append("version", getServerStatus().get("version"))
                .append("gitVersion", "mongo-java-server stand-in");
        if (channel != null && channel.localAddress() instanceof java.net.InetSocketAddress local) {
            serverInfo.append("port", local.getPort());
        }
        return answer.append("command", inner).append("serverInfo", serverInfo).append("ok", 1.0);
    }

    // ------------------------------------------------------------------ indexes

    /** Adds the sizes of the collection's indexes in bytes (indexSizes, totalIndexSize) to collStats. */
    private Document addIndexSizes(String databaseName, Document stats) {
        String collectionName = String.valueOf(stats.get("ns")).substring(databaseName.length() + 1);
        MongoDatabase database = resolveDatabase(databaseName);
        MongoCollection<?> collection = database.resolveCollection(collectionName, false);
        if (collection == null) {
            return stats;
        }
        Document sizes = new Document();
        long total = 0;
        // These are estimates, not storage figures: each document adds 16 bytes, and each key
        // field adds 1 when missing, else its string length plus 2. Two documents with name "ab"
        // and "abcd" on {name: 1} give 16+4+16+6 = 42.
        for (Document index : QueryPlanner.indexes(database, collection)) {
            Document key = document(index.get("key"));
            long bytes = 0;
            for (Document document : collection.queryAll()) {
                bytes += 16;
                for (String field : key.keySet()) {
                    Object value = de.bwaldvogel.mongo.backend.Utils.getSubdocumentValue(document, field);
                    bytes += value == null ? 1 : String.valueOf(value).length() + 2;
                }
            }
            sizes.put((String) index.get("name"), bytes);
            total += bytes;
        }
        return stats.append("indexSizes", sizes).append("totalIndexSize", total);
    }

    /** collMod with an index: hides or shows the index (found by name or key pattern) for the query planner. */
    private Document hideIndex(String databaseName, String collectionName, Document change) {
        MongoDatabase database = resolveDatabase(databaseName);
        MongoCollection<?> stored = database.resolveCollection("system.indexes", false);
        MongoCollection<?> collection = database.resolveCollection(collectionName, false);
        if (collection == null || stored == null) {
            throw new MongoServerError(26, "NamespaceNotFound", "ns does not exist: " + databaseName + "." + collectionName);
        }
        Document found = null;
        for (Document index : QueryPlanner.indexes(database, collection)) {
            if (index.get("name").equals(change.get("name")) || index.get("key").equals(change.get("keyPattern"))) {
                found = index;
            }
        }
        if (found == null) {
            throw new MongoServerError(27, "IndexNotFound", "cannot find index " + (change.get("name") != null ? change.get("name") : change.get("keyPattern"))
                    + " for ns " + databaseName + "." + collectionName);
        }
        Document answer = new Document();
        Document updated = found.cloneDeeply();
        if (change.get("hidden") instanceof Boolean hidden) {
            if ("_id_".equals(found.get("name")) && hidden) {
                throw new MongoServerError(72, "InvalidOptions", "can't hide _id index");
            }
            answer.append("hidden_old", Boolean.TRUE.equals(found.get("hidden"))).append("hidden_new", hidden);
            if (hidden) {
                updated.put("hidden", true);
            } else {
                updated.remove("hidden");
            }
        }
        if (change.get("expireAfterSeconds") instanceof Number seconds) {
            answer.append("expireAfterSeconds_old", found.get("expireAfterSeconds")).append("expireAfterSeconds_new", seconds);
            updated.put("expireAfterSeconds", seconds);
        }
        stored.removeDocument(found);
        stored.addDocument(updated);
        return answer.append("ok", 1.0);
    }

    // ------------------------------------------------------------------ search indexes

    private Document listSearchIndexes(String databaseName, String collection, Document options) {
        List<Document> found = searchIndexes.list(resolveDatabase(databaseName), collection, options == null ? new Document() : options);
        Document cursor = new Document("id", 0L).append("ns", databaseName + "." + collection).append("firstBatch", found);
        return new Document("cursor", cursor).append("ok", 1.0);
    }

    @Override
    public String toString() {
        return "StandInBackend";
    }
}
