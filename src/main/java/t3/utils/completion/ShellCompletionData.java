/*
 * Static tables of MongoDB shell completion items: commands, global names, member lists per type,
 * query operators and value helpers, plus a map from each type's methods to the types they return.
 * The factories fn, legacy, item and op fill the positional CompletionItem constructor. Members
 * are looked up in typeMembers by type, and methodResultTypes gives the type after a call, so the
 * type strings in both maps and in the global items must be spelled alike. Everything is built
 * once at class loading and is immutable.
 */
package t3.utils.completion;

import java.util.List;
import java.util.Set;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import app.utils.CompletionItem;
import app.utils.ShellType;

/**
 * What the completer knows of the MongoDB shell: its commands, global names, the members of its
 * objects by type ("database", "collection", "query-cursor"...), the query operators and value
 * helpers, and which type each method returns.
 */
final class ShellCompletionData {

    private ShellCompletionData() {
    }

    /**
     * Builds a callable item of kind function: name, signature, template and doc fill the first
     * five arguments and the other six are null. A null template is passed through as null.
     */
    private static CompletionItem fn(String name, String signature, String template, String doc) {
        return new CompletionItem(name, "function", signature, template, doc, null, null, null, null, null, null);
    }

    /**
     * Same as fn, but passes Set.of(ShellType.MONGO) as the ninth argument, tagging the item with
     * that one shell type. getSisterDB and the collection's insert, update and remove are built
     * with it.
     */
    private static CompletionItem legacy(String name, String signature, String template, String doc) {
        return new CompletionItem(name, "function", signature, template, doc, null, null, null,
                Set.of(ShellType.MONGO), null, null);
    }

    /**
     * Builds an item of the given kind with only a doc; signature and template are null. The shell
     * commands, the object globals and the rs, sh and db names use it.
     */
    private static CompletionItem item(String name, String type, String doc) {
        return new CompletionItem(name, type, null, null, doc, null, null, null, null, null, null);
    }

    /**
     * Unlike the other factories, op puts its text in the sixth argument and leaves the fifth,
     * where the others put their doc, null.
     */
    private static CompletionItem op(String name, String doc) {
        return new CompletionItem(name, "operator", null, null, null, doc, null, null, null, null, null);
    }

    /** Commands typed as they are, not as JavaScript. */
    static final List<CompletionItem> shellCommands = ImmutableList.of(
            item("show dbs", "shell-command", "Lists the databases"),
            item("show databases", "shell-command", "Lists the databases"),
            item("show collections", "shell-command", "Lists the collections of the current database"),
            item("show tables", "shell-command", "Lists the collections of the current database"),
            item("show users", "shell-command", "Lists the users of the current database"),
            item("show roles", "shell-command", "Lists the roles of the current database"),
            item("show profile", "shell-command", "Shows the latest profiled operations"),
            item("show log", "shell-command", "Shows the latest server log lines"),
            item("use <database-name>", "shell-command", "Switches the current database"),
            item("it", "shell-command", "Shows the next batch of the last cursor"),
            item("help", "shell-command", "Shows the shell help"),
            item("exit", "shell-command", "Ends the shell session"));

    /** Names known everywhere. */
    static final List<CompletionItem> globalIdentifiers = ImmutableList.of(
            item("db", "database", "The current database"),
            item("rs", "replica-set", "Replica set helpers"),
            item("sh", "sharding", "Sharding helpers"),
            fn("print", "(...values)", "print(|)", "Prints the values"),
            fn("printjson", "(value)", "printjson(|)", "Prints the value as JSON"),
            fn("ObjectId", "(hex?)", "ObjectId(\"|\")", "An ObjectId value"),
            fn("ISODate", "(date?)", "ISODate(\"|\")", "A date value"),
            fn("Date", "(date?)", "Date(|)", "A date"),
            fn("NumberInt", "(value)", "NumberInt(|)", "A 32-bit integer value"),
            fn("NumberLong", "(value)", "NumberLong(|)", "A 64-bit integer value"),
            fn("NumberDecimal", "(value)", "NumberDecimal(\"|\")", "A 128-bit decimal value"),
            fn("Timestamp", "(seconds, increment)", "Timestamp(|)", "A timestamp value"),
            fn("UUID", "(hex?)", "UUID(\"|\")", "A UUID value"),
            fn("BinData", "(subtype, base64)", "BinData(|)", "A binary value"),
            fn("load", "(file)", "load(\"|\")", "Runs a script file"),
            fn("sleep", "(ms)", "sleep(|)", "Waits for the milliseconds"),
            item("EJSON", "object", "Extended JSON helpers"),
            item("JSON", "object", "JSON helpers"),
            item("Math", "object", "Math helpers"));

    /**
     * Members of the kind database, which is both the kind given to the global db and the key
     * these members sit under in typeMembers. Through methodResultTypes, getCollection leads to
     * collection, getSiblingDB to database, aggregate to aggregation-cursor and watch to
     * change-stream. The other entries have no result type and end a chain.
     */
    private static final ImmutableList<CompletionItem> DATABASE = ImmutableList.of(
            fn("getCollection", "(name)", "getCollection(\"|\")", "The collection of the name"),
            fn("getCollectionNames", "()", null, "The names of the database's collections"),
            fn("getCollectionInfos", "(filter?)", null, "Information on the database's collections"),
            fn("getSiblingDB", "(name)", "getSiblingDB(\"|\")", "Another database of the same server"),
            legacy("getSisterDB", "(name)", "getSisterDB(\"|\")", "Another database of the same server"),
            fn("getName", "()", null, "The database's name"),
            fn("createCollection", "(name, options?)", "createCollection(\"|\")", "Creates a collection"),
            fn("createView", "(name, source, pipeline)", "createView(\"|\")", "Creates a view"),
            fn("dropDatabase", "()", null, "Drops the database"),
            fn("stats", "(scale?)", null, "Statistics of the database"),
            fn("runCommand", "(command)", "runCommand({|})", "Runs a database command"),
            fn("adminCommand", "(command)", "adminCommand({|})", "Runs a command on the admin database"),
            fn("aggregate", "(pipeline, options?)", "aggregate([|])", "Runs a database aggregation"),
            fn("version", "()", null, "The server's version"),
            fn("serverStatus", "()", null, "The server's status"),
            fn("hello", "()", null, "The server's role in its deployment"),
            fn("currentOp", "(filter?)", null, "The operations in progress"),
            fn("killOp", "(opId)", "killOp(|)", "Ends an operation"),
            fn("getUsers", "()", null, "The database's users"),
            fn("createUser", "(user)", "createUser({|})", "Creates a user"),
            fn("dropUser", "(name)", "dropUser(\"|\")", "Drops a user"),
            fn("getRoles", "()", null, "The database's roles"),
            fn("getProfilingStatus", "()", null, "The profiler's level and threshold"),
            fn("setProfilingLevel", "(level, options?)", "setProfilingLevel(|)", "Sets the profiler's level"),
            fn("listCommands", "()", null, "The server's commands"),
            fn("getMongo", "()", null, "The connection"),
            fn("watch", "(pipeline?, options?)", null, "A change stream on the database"));

    /**
     * Members of the kind collection: find leads to query-cursor and aggregate to
     * aggregation-cursor. aggregate, stats, watch, explain and getName share names with database
     * members and are kept apart only by the type key. The last three use legacy.
     */
    private static final ImmutableList<CompletionItem> COLLECTION = ImmutableList.of(
            fn("find", "(filter?, projection?)", "find({|})", "Finds documents"),
            fn("findOne", "(filter?, projection?)", "findOne({|})", "Finds one document"),
            fn("insertOne", "(document)", "insertOne({|})", "Inserts a document"),
            fn("insertMany", "(documents)", "insertMany([|])", "Inserts documents"),
            fn("updateOne", "(filter, update, options?)", "updateOne({|})", "Updates the first matching document"),
            fn("updateMany", "(filter, update, options?)", "updateMany({|})", "Updates all matching documents"),
            fn("replaceOne", "(filter, replacement, options?)", "replaceOne({|})", "Replaces the first matching document"),
            fn("deleteOne", "(filter)", "deleteOne({|})", "Deletes the first matching document"),
            fn("deleteMany", "(filter)", "deleteMany({|})", "Deletes all matching documents"),
            fn("findOneAndUpdate", "(filter, update, options?)", "findOneAndUpdate({|})", "Updates and returns a document"),
            fn("findOneAndReplace", "(filter, replacement, options?)", "findOneAndReplace({|})", "Replaces and returns a document"),
            fn("findOneAndDelete", "(filter, options?)", "findOneAndDelete({|})", "Deletes and returns a document"),
            fn("aggregate", "(pipeline, options?)", "aggregate([|])", "Runs an aggregation pipeline"),
            fn("countDocuments", "(filter?, options?)", "countDocuments({|})", "Counts matching documents"),
            fn("estimatedDocumentCount", "()", null, "The estimated number of documents"),
            fn("distinct", "(field, filter?)", "distinct(\"|\")", "The distinct values of a field"),
            fn("bulkWrite", "(operations, options?)", "bulkWrite([|])", "Runs several writes"),
            fn("createIndex", "(keys, options?)", "createIndex({|})", "Creates an index"),
            fn("createIndexes", "(indexes)", "createIndexes([|])", "Creates indexes"),
            fn("getIndexes", "()", null, "The collection's indexes"),
            fn("dropIndex", "(index)", "dropIndex(|)", "Drops an index"),
            fn("dropIndexes", "()", null, "Drops all indexes but _id"),
            fn("drop", "()", null, "Drops the collection"),
            fn("renameCollection", "(name, dropTarget?)", "renameCollection(\"|\")", "Renames the collection"),
            fn("stats", "()", null, "Statistics of the collection"),
            fn("watch", "(pipeline?, options?)", null, "A change stream on the collection"),
            fn("explain", "(verbosity?)", null, "Explains the collection's operations"),
            fn("getName", "()", null, "The collection's name"),
            fn("count", "(filter?)", "count({|})", "Counts matching documents"),
            legacy("insert", "(document)", "insert({|})", "Inserts documents"),
            legacy("update", "(filter, update, options?)", "update({|})", "Updates documents"),
            legacy("remove", "(filter)", "remove({|})", "Removes documents"));

    /**
     * Members of query-cursor. sort, limit, skip, projection, hint, collation, batchSize,
     * maxTimeMS, allowDiskUse and pretty map back to query-cursor in methodResultTypes, so
     * db.getCollection("x").find().sort({}).limit(5) stays a query-cursor at each step. count,
     * toArray, next and the rest have no result type.
     */
    private static final ImmutableList<CompletionItem> QUERY_CURSOR = ImmutableList.of(
            fn("sort", "(sort)", "sort({|})", "Sorts the results"),
            fn("limit", "(n)", "limit(|)", "Returns at most n documents"),
            fn("skip", "(n)", "skip(|)", "Skips n documents"),
            fn("projection", "(projection)", "projection({|})", "Sets the fields returned"),
            fn("hint", "(index)", "hint({|})", "Uses the index"),
            fn("collation", "(collation)", "collation({|})", "Sets the collation"),
            fn("batchSize", "(n)", "batchSize(|)", "Sets the batch size"),
            fn("maxTimeMS", "(ms)", "maxTimeMS(|)", "Limits the query's time"),
            fn("allowDiskUse", "()", null, "Allows sorting on disk"),
            fn("count", "()", null, "Counts the matching documents"),
            fn("itcount", "()", null, "Counts the documents by iterating"),
            fn("size", "()", null, "Counts the documents, with skip and limit"),
            fn("toArray", "()", null, "All documents as an array"),
            fn("forEach", "(fn)", "forEach(|)", "Calls the function for each document"),
            fn("map", "(fn)", "map(|)", "Maps each document"),
            fn("hasNext", "()", null, "True when more documents follow"),
            fn("next", "()", null, "The next document"),
            fn("pretty", "()", null, "Prints documents indented"),
            fn("explain", "(verbosity?)", null, "Explains the query"),
            fn("close", "()", null, "Closes the cursor"));

    /**
     * Members of aggregation-cursor; none has an entry in methodResultTypes, so after one of these
     * calls completion has no type to go on.
     */
    private static final ImmutableList<CompletionItem> AGGREGATION_CURSOR = ImmutableList.of(
            fn("toArray", "()", null, "All documents as an array"),
            fn("forEach", "(fn)", "forEach(|)", "Calls the function for each document"),
            fn("map", "(fn)", "map(|)", "Maps each document"),
            fn("hasNext", "()", null, "True when more documents follow"),
            fn("next", "()", null, "The next document"),
            fn("itcount", "()", null, "Counts the documents by iterating"),
            fn("pretty", "()", null, "Prints documents indented"),
            fn("explain", "(verbosity?)", null, "Explains the aggregation"),
            fn("close", "()", null, "Closes the cursor"));

    /**
     * Members of replica-set, the kind of the global rs; none of them has a result type.
     */
    private static final ImmutableList<CompletionItem> REPLICA_SET = ImmutableList.of(
            fn("status", "()", null, "The replica set's status"),
            fn("conf", "()", null, "The replica set's configuration"),
            fn("initiate", "(config?)", null, "Starts a replica set"),
            fn("add", "(host)", "add(\"|\")", "Adds a member"),
            fn("remove", "(host)", "remove(\"|\")", "Removes a member"),
            fn("stepDown", "(seconds?)", null, "Steps the primary down"));

    /**
     * Members of sharding, the kind of the global sh; none of them has a result type either.
     */
    private static final ImmutableList<CompletionItem> SHARDING = ImmutableList.of(
            fn("status", "()", null, "The cluster's sharding status"),
            fn("enableSharding", "(database)", "enableSharding(\"|\")", "Enables sharding for a database"),
            fn("shardCollection", "(namespace, key)", "shardCollection(\"|\")", "Shards a collection"),
            fn("addShard", "(host)", "addShard(\"|\")", "Adds a shard"));

    /**
     * Query operators built with op and listed under the key operators; they carry no signature or
     * template.
     */
    private static final ImmutableList<CompletionItem> OPERATORS = ImmutableList.of(
            op("$eq", "Matches values equal to the value"),
            op("$ne", "Matches values not equal to the value"),
            op("$gt", "Matches values greater than the value"),
            op("$gte", "Matches values greater than or equal to the value"),
            op("$lt", "Matches values less than the value"),
            op("$lte", "Matches values less than or equal to the value"),
            op("$in", "Matches any of the values of the array"),
            op("$nin", "Matches none of the values of the array"),
            op("$and", "Matches when all clauses match"),
            op("$or", "Matches when any clause matches"),
            op("$nor", "Matches when no clause matches"),
            op("$not", "Inverts the operator expression"),
            op("$exists", "Matches documents that have (or lack) the field"),
            op("$type", "Matches values of the BSON type"),
            op("$regex", "Matches strings against the regular expression"),
            op("$options", "Options of $regex"),
            op("$expr", "Matches with an aggregation expression"),
            op("$elemMatch", "Matches arrays with an element matching all conditions"),
            op("$size", "Matches arrays of the size"),
            op("$all", "Matches arrays holding all the values"),
            op("$mod", "Matches values by remainder"),
            op("$text", "Runs a text search"),
            op("$where", "Matches with a JavaScript expression"),
            op("$near", "Matches points near a point"),
            op("$geoWithin", "Matches geometries within a shape"),
            op("$geoIntersects", "Matches geometries intersecting a shape"));

    /**
     * Value helpers listed under hashtags in typeMembers. The four functions are built with the
     * constructor directly, in the same argument layout as fn; true, false and null are of kind
     * var. The map that follows puts the global names under the empty key and fails at class
     * loading if a key is repeated.
     */
    private static final ImmutableList<CompletionItem> VALUES = ImmutableList.of(
            new CompletionItem("ObjectId", "function", "(hex?)", "ObjectId(\"|\")", "An ObjectId value", null, null, null, null, null, null),
            new CompletionItem("ISODate", "function", "(date?)", "ISODate(\"|\")", "A date value", null, null, null, null, null, null),
            new CompletionItem("NumberLong", "function", "(value)", "NumberLong(|)", "A 64-bit integer value", null, null, null, null, null, null),
            new CompletionItem("NumberDecimal", "function", "(value)", "NumberDecimal(\"|\")", "A 128-bit decimal value", null, null, null, null, null, null),
            item("true", "var", "Boolean true"),
            item("false", "var", "Boolean false"),
            item("null", "var", "The null value"));

    /** The members of each type, and the global names under "". */
    static final ImmutableMap<String, ImmutableList<CompletionItem>> typeMembers = ImmutableMap.<String, ImmutableList<CompletionItem>>builder()
            .put("", ImmutableList.copyOf(globalIdentifiers))
            .put("database", DATABASE)
            .put("collection", COLLECTION)
            .put("query-cursor", QUERY_CURSOR)
            .put("aggregation-cursor", AGGREGATION_CURSOR)
            .put("replica-set", REPLICA_SET)
            .put("sharding", SHARDING)
            .put("operators", OPERATORS)
            .put("hashtags", VALUES)
            .build();

    /**
     * Copies the names into an immutable set that keeps their order and drops duplicates.
     * methodResultTypes below uses it for every result. change-stream there has no member list in
     * typeMembers, and query-cursor uses a builder for its ten entries.
     */
    private static ImmutableSet<String> types(String... types) {
        return ImmutableSet.copyOf(types);
    }

    /** The types each method of a type returns. */
    static final ImmutableMap<String, ImmutableMap<String, ImmutableSet<String>>> methodResultTypes = ImmutableMap.of(
            "database", ImmutableMap.of(
                    "getCollection", types("collection"),
                    "getSiblingDB", types("database"),
                    "getSisterDB", types("database"),
                    "aggregate", types("aggregation-cursor"),
                    "watch", types("change-stream")),
            "collection", ImmutableMap.of(
                    "find", types("query-cursor"),
                    "aggregate", types("aggregation-cursor"),
                    "watch", types("change-stream")),
            "query-cursor", ImmutableMap.<String, ImmutableSet<String>>builder()
                    .put("sort", types("query-cursor"))
                    .put("limit", types("query-cursor"))
                    .put("skip", types("query-cursor"))
                    .put("projection", types("query-cursor"))
                    .put("hint", types("query-cursor"))
                    .put("collation", types("query-cursor"))
                    .put("batchSize", types("query-cursor"))
                    .put("maxTimeMS", types("query-cursor"))
                    .put("allowDiskUse", types("query-cursor"))
                    .put("pretty", types("query-cursor"))
                    .build());
}
