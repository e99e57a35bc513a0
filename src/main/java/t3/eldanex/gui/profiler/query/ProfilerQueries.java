/*
 * Builds the aggregation stages and commands the query profiler runs against system.profile, as
 * static helpers sharing one piece of state, the profiled server's version. initialize sets that
 * version for defaultFilter, and until then, or while the version is unknown, the filter form is
 * used. Grouping pipelines first add a generatedCommand field, then group, flatten the group key
 * into top-level fields and sort. The detail stages match a chosen group row back to its entries
 * through the same generatedCommand or queryHash. The filter helpers return single $match stages,
 * or null when there is nothing to restrict.
 */
package t3.eldanex.gui.profiler.query;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoClient;

import app.utils.connman.Connection;
import app.utils.document.DocumentField;
import t3.eldanex.gui.profiler.model.DurationFilters;
import t3.utils.aggregation.core.ProfileEntry;
import t3.utils.command.CommandBuilder;
import t3.utils.connman.version.MongoServerVersion;
import t3.utils.swt.StyledStrings;
import t3.utils.telemetry.Telemetry;

/**
 * The queries of the query profiler on a database's system.profile collection: filters by collection and
 * period, grouping of the entries by exact query or by query shape, the entries of one group, and the
 * settings the profiler is turned on with.
 */
public final class ProfilerQueries {

    /** Operations slower than this are recorded when the profiler is turned on. */
    public static final int SLOW_MS = 100;

    /** The profile command takes a filter from MongoDB 4.4.2 on. */
    private static final MongoServerVersion FILTER_VERSION = MongoServerVersion.of(4, 4, 2);

    /**
     * Written by initialize and read by defaultFilter, possibly on another thread; volatile makes
     * the latest write visible to such readers. Null means the version is unknown.
     */
    private static volatile MongoServerVersion serverVersion;

    private ProfilerQueries() {
    }

    /** Remembers the version of the profiled server, which decides how the profiler is turned on. */
    public static void initialize(Connection connection) {
        // A null connection clears the version, which makes defaultFilter return the filter again.
        serverVersion = connection == null ? null : connection.getServerVersion();
        Logger.debug("Query profiler for " + (connection == null ? "-" : connection.getDisplayName()) + ", server " + serverVersion);
    }

    public static void recordStatus(byte state) {
        Telemetry.INSTANCE.logQueryProfilerStatus(ProfilerState.nameOf(state));
    }

    /** The summary of a message, to show in bold. */
    public static StyledStrings.Highlight getHighlight(String summary) {
        return new StyledStrings.Highlight(summary, StyledStrings.BOLD);
    }

    /**
     * The profile filter for find and aggregate operations slower than {@link #SLOW_MS}; null for servers that
     * take no filter (the profiler then uses slowms).
     */
    public static Document defaultFilter() {
        // Only a known version below 4.4.2 gets null; an unknown version is treated as supporting
        // filters.
        if (serverVersion != null && !serverVersion.isAtLeast(FILTER_VERSION)) {
            return null;
        }
        // Keeps find operations (op query) and aggregate commands, and only those taking at least
        // SLOW_MS, so a 99 ms find is skipped and a 100 ms one is recorded.
        return new Document("$or", List.of(new Document("op", "query"),
                new Document("op", "command").append("command.aggregate", new Document("$exists", true))))
                .append("millis", new Document("$gte", SLOW_MS));
    }

    /** The stages as the server reads them (builders are encoded with the client's codecs). */
    public static List<Document> getStages(MongoClient client, List<? extends Bson> stages) {
        List<Document> documents = new ArrayList<>();
        for (Bson stage : stages) {
            // Plain Documents are used as they are; other Bson stages are encoded with the admin
            // database's codec registry and parsed back into a Document.
            if (stage instanceof Document document) {
                documents.add(document);
            } else {
                BsonDocument bson = stage.toBsonDocument(BsonDocument.class, client.getDatabase("admin").getCodecRegistry());
                documents.add(Document.parse(bson.toJson()));
            }
        }
        return documents;
    }

    /** The query part of a profiled command, the same for every run of the same query. */
    private static Document generatedCommand() {
        // Only these parts are copied, so any other field of the recorded command cannot split
        // runs of the same query into separate groups.
        return new Document("filter", "$command.filter")
                .append("sort", "$command.sort")
                .append("projection", "$command.projection")
                .append("skip", "$command.skip")
                .append("limit", "$command.limit")
                .append("pipeline", "$command.pipeline")
                .append("query", "$command.query")
                .append("q", "$command.q");
    }

    private static Document addGeneratedCommand() {
        // The field's name must stay generatedCommand, because the group keys and flatten below
        // refer to that name literally.
        return new Document("$addFields", new Document(ResultFields.GENERATED_COMMAND.getFieldName(), generatedCommand()));
    }

    private static Document groupAccumulators(Document group) {
        // count adds 1 per entry, the averages and maximum come from millis, docsExamined,
        // keysExamined and nreturned, planSummary is the last entry's in input order, and lastRun
        // is the newest ts.
        return group.append("count", new Document("$sum", 1))
                .append("avgMillis", new Document("$avg", "$millis"))
                .append("maxMillis", new Document("$max", "$millis"))
                .append("avgDocsExamined", new Document("$avg", "$docsExamined"))
                .append("avgKeysExamined", new Document("$avg", "$keysExamined"))
                .append("avgReturned", new Document("$avg", "$nreturned"))
                .append("planSummary", new Document("$last", "$planSummary"))
                .append("lastRun", new Document("$max", "$ts"));
    }

    private static Document flatten(boolean byHash) {
        // Moves the group key's parts to top-level fields and drops _id, so rows carry ns, op and
        // generatedCommand as plain fields in both groupings, plus queryHash in the hash grouping.
        Document project = new Document("_id", 0)
                .append("ns", "$_id.ns")
                .append("op", "$_id.op");
        if (byHash) {
            // In the hash grouping generatedCommand is already an accumulated field and is kept
            // with 1; in the exact grouping it sits inside _id and is copied out.
            project.append("queryHash", "$_id.queryHash").append("generatedCommand", 1);
        } else {
            project.append("generatedCommand", "$_id.generatedCommand");
        }
        for (String field : List.of("count", "avgMillis", "maxMillis", "avgDocsExamined", "avgKeysExamined", "avgReturned",
                "planSummary", "lastRun")) {
            project.append(field, 1);
        }
        return new Document("$project", project);
    }

    /** Groups the entries by namespace, operation and exact query, slowest first. */
    public static List<Document> groupByExactStages() {
        // Runs share a group only if namespace, operation and every copied query part are equal,
        // so the same find with limit 10 and with limit 20 gives two rows; rows sort by slowest
        // maximum, then by namespace.
        Document id = new Document("ns", "$ns").append("op", "$op").append("generatedCommand", "$generatedCommand");
        return List.of(addGeneratedCommand(),
                new Document("$group", groupAccumulators(new Document("_id", id))),
                flatten(false),
                new Document("$sort", new Document("maxMillis", -1).append("ns", 1)));
    }

    /** Groups the entries by namespace, operation and query shape (queryHash), slowest first. */
    public static List<Document> groupByHashStages() {
        Document id = new Document("ns", "$ns").append("op", "$op").append("queryHash", "$queryHash");
        // Entries with the same shape but different values share a queryHash and so share one row,
        // which shows the last entry's generatedCommand as its example.
        Document group = groupAccumulators(new Document("_id", id)).append("generatedCommand", new Document("$last", "$generatedCommand"));
        return List.of(addGeneratedCommand(),
                new Document("$group", group),
                flatten(true),
                new Document("$sort", new Document("maxMillis", -1).append("ns", 1)));
    }

    /** Only the entries of one namespace; null for a blank namespace. */
    public static Document namespaceFilter(String ns) {
        return ns == null || ns.isBlank() ? null : new Document("$match", new Document("ns", ns));
    }

    /**
     * Only the entries of the chosen collection; with "All collections" (any name not in the list) the entries
     * of all listed collections. Null when there is nothing to filter by.
     */
    public static Document collectionFilter(List<String> collectionNames, String database, String collectionName) {
        // A listed name narrows to one namespace, so orders in database shop gives ns shop.orders;
        // any other name falls through to the $in over all listed names.
        if (collectionName != null && collectionNames.contains(collectionName)) {
            return new Document("$match", new Document("ns", database + "." + collectionName));
        }
        // An empty list gives null even for a chosen name, since the first check needs the name to
        // be in the list.
        if (collectionNames.isEmpty()) {
            return null;
        }
        List<String> namespaces = collectionNames.stream().map(name -> database + "." + name).toList();
        return new Document("$match", new Document("ns", new Document("$in", namespaces)));
    }

    /** Only the entries of the period with the given text ("24 hours"). */
    public static Document durationFilterOf(String durationText) {
        DurationFilters filter = DurationFilters.getDurationFilter(durationText);
        // The cutoff is taken from the clock when the stage is built, so a "1 hour" stage built at
        // 12:00 matches entries from 11:00 on, and the stage must be rebuilt to move the window.
        Date since = new Date(System.currentTimeMillis() - filter.getDuration().toMillis());
        return new Document("$match", new Document("ts", new Document("$gte", since)));
    }

    /** Leaves out the profiler's own reads of system.profile. */
    public static Document excludeSelfQueries() {
        // The pattern is anchored at the end, so only namespaces ending in .system.profile are
        // dropped.
        return new Document("$match", new Document("ns", new Document("$not", Pattern.compile("\\.system\\.profile$"))));
    }

    /** The entries of the group-by row's query shape, newest first. */
    public static List<Document> getQueryShapeStages(MongoClient client, DocumentField row) {
        Document group = CommandBuilder.toDocument(row);
        List<Document> stages = new ArrayList<>();
        // The row must carry op and queryHash from the hash grouping; a missing value matches
        // entries lacking that field, since a $match on null also matches missing fields.
        stages.add(new Document("$match", new Document("op", group.get("op")).append("queryHash", group.get("queryHash"))));
        stages.add(addGeneratedCommand());
        stages.add(new Document("$sort", new Document("ts", -1)));
        return getStages(client, stages);
    }

    /** The entries of the group-by row's exact query, newest first; null when the row has no operation. */
    public static List<Document> getQueryStages(MongoClient client, DocumentField row) {
        Document group = CommandBuilder.toDocument(row);
        // Without op there is nothing to narrow by, so the caller gets null instead of stages.
        if (group.get("op") == null) {
            return null;
        }
        String field = ResultFields.GENERATED_COMMAND.getFieldName();
        List<Document> stages = new ArrayList<>();
        // Matching op first narrows the entries before generatedCommand is computed; the second
        // $match compares that whole embedded document, where field order counts.
        stages.add(new Document("$match", new Document("op", group.get("op"))));
        stages.add(addGeneratedCommand());
        stages.add(new Document("$match", new Document(field, group.get(field))));
        stages.add(new Document("$sort", new Document("ts", -1)));
        return getStages(client, stages);
    }

    /** The system.profile entry shown in a results row, read again from the server; null when it is gone. */
    public static ProfileEntry findProfileEntry(Connection connection, String database, DocumentField row) {
        Document shown = CommandBuilder.toDocument(row);
        // The entry is found again by timestamp and namespace; if two entries share both,
        // whichever the server returns first is used.
        Document filter = new Document("ts", shown.get("ts")).append("ns", shown.get("ns"));
        try {
            Document entry = connection.getDatabase(database).getCollection("system.profile").find(filter).first();
            return entry == null ? null : new ProfileEntry(entry, connection, database);
        } catch (Exception e) {
            Logger.warn(e, "Cannot read the profile entry " + filter.toJson());
            return null;
        }
    }

    /**
     * An explain document made of a profiled operation's execution statistics, as the explain panel reads
     * it: the recorded stages are both the winning plan and the execution stages.
     */
    public static Document getExecutionDoc(String database, DocumentField row) {
        Document entry = CommandBuilder.toDocument(row);
        // execStats serves as both winningPlan and executionStages, and a row without it gives
        // null in both; the namespace falls back to the database name.
        Document stages = entry.get("execStats", Document.class);
        Document planner = new Document("namespace", entry.get("ns") != null ? entry.get("ns") : database)
                .append("winningPlan", stages);
        Document stats = new Document("executionSuccess", true)
                .append("nReturned", entry.get("nreturned"))
                .append("executionTimeMillis", entry.get("millis"))
                .append("totalKeysExamined", entry.get("keysExamined"))
                .append("totalDocsExamined", entry.get("docsExamined"))
                .append("executionStages", stages);
        return new Document("queryPlanner", planner).append("executionStats", stats)
                .append("command", entry.get("command")).append("ts", entry.get("ts"));
    }
}
