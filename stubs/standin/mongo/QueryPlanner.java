/*
 * Builds explain-style plans from document counts over the collection instead of running a scan:
 * IDHACK, an index scan on one index's first key field, or a collection scan, then wrapped in
 * SORT, SKIP, LIMIT and PROJECTION stages.
 */
package standin.mongo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoDatabase;
import de.bwaldvogel.mongo.bson.Document;

/**
 * Part of the MongoDB stand-in: works out how a query on the in-memory collections is answered, the way the
 * server's query planner describes it (an _id lookup, an index scan and fetch over the first key field of an
 * index, or a collection scan), and counts what it reads on the collection's real documents.
 */
final class QueryPlanner {

    /** Operators an index scan can answer. */
    private static final Set<String> INDEXABLE = Set.of("$eq", "$gt", "$gte", "$lt", "$lte", "$in");

    /** A plan with and without its counters. */
    record Plan(Document executionStages, Document winningPlan, String summary, long keysExamined, long docsExamined,
            long nReturned, String indexName) {
    }

    private QueryPlanner() {
    }

    /**
     * Plans a read of the collection (null when it does not exist: an EOF plan).
     *
     * @param limit 0 for no limit
     */
    static Plan plan(MongoDatabase database, String collectionName, Document filter, Document sort, Document projection,
            int skip, int limit) {
        Document query = filter == null ? new Document() : filter;
        MongoCollection<?> collection = database.resolveCollection(collectionName, false);
        if (collection == null) {
            Document eof = new Document("stage", "EOF");
            return new Plan(counted(eof.clone(), 0), eof, "EOF", 0, 0, 0, null);
        }
        long total = collection.count();
        long matched = collection.count(query, 0, 0);
        long afterSkip = Math.max(0, matched - skip);
        long returned = limit > 0 ? Math.min(afterSkip, limit) : afterSkip;

        Document stages;
        Document plan;
        String summary;
        long keys = 0;
        long docs;
        String indexName = null;
        boolean sortedByIndex = false;
        Object id = query.get("_id");
        Document index = null;
        String indexField = null;
        Object condition = null;
        if (query.size() == 1 && id != null && !(id instanceof Document)) {
            keys = matched;
            docs = matched;
            summary = "IDHACK";
            plan = new Document("stage", "IDHACK");
            stages = counted(plan.clone(), matched).append("keysExamined", keys).append("docsExamined", docs);
        } else {
            // Hidden and partial indexes are never chosen, and only the first field of each key
            // pattern is considered, so compound index bounds never appear in these plans.
            for (Document candidate : indexes(database, collection)) {
                if (Boolean.TRUE.equals(candidate.get("hidden")) || candidate.containsKey("partialFilterExpression")
                        || !(candidate.get("key") instanceof Document key) || key.isEmpty()) {
                    continue;
                }
                String first = key.keySet().iterator().next();
                Object found = conditionOn(query, first);
                if (found != null && isIndexable(found) && key.get(first) instanceof Number) {
                    index = candidate;
                    indexField = first;
                    condition = found;
                    break;
                }
                if (index == null && sort != null && !sort.isEmpty() && sort.keySet().iterator().next().equals(first)
                        && key.get(first) instanceof Number) {
                    index = candidate;
                    indexField = first;
                }
            }
            if (index != null) {
                Document keyPattern = (Document) index.get("key");
                indexName = (String) index.get("name");
                // keysExamined is the number of documents matching the condition on the index
                // field alone, not a count of keys actually read.
                keys = condition != null ? collection.count(new Document(indexField, condition), 0, 0) : total;
                docs = keys;
                sortedByIndex = sort != null && !sort.isEmpty() && sort.keySet().iterator().next().equals(indexField);
                boolean forward = !sortedByIndex || sameDirection(sort.get(indexField), keyPattern.get(indexField));
                Document ixscan = new Document("stage", "IXSCAN")
                        .append("keyPattern", keyPattern)
                        .append("indexName", indexName)
                        .append("isMultiKey", false)
                        .append("isUnique", Boolean.TRUE.equals(index.get("unique")))
                        .append("isSparse", Boolean.TRUE.equals(index.get("sparse")))
                        .append("isPartial", false)
                        .append("direction", forward ? "forward" : "backward")
                        .append("indexBounds", new Document(indexField, List.of(bounds(condition))));
                Document fetch = new Document("stage", "FETCH");
                Document rest = without(query, indexField);
                if (!rest.isEmpty()) {
                    fetch.append("filter", rest);
                }
                plan = fetch.clone().append("inputStage", ixscan);
                stages = counted(fetch.clone(), matched).append("docsExamined", docs)
                        .append("inputStage", counted(ixscan.clone(), keys).append("keysExamined", keys));
                summary = "IXSCAN " + describe(keyPattern);
            } else {
                docs = total;
                summary = "COLLSCAN";
                plan = new Document("stage", "COLLSCAN");
                if (!query.isEmpty()) {
                    plan.append("filter", query);
                }
                plan.append("direction", "forward");
                stages = counted(plan.clone(), matched).append("docsExamined", docs);
            }
        }

        if (sort != null && !sort.isEmpty() && !sortedByIndex) {
            Document sortStage = new Document("stage", "SORT").append("sortPattern", sort).append("memLimit", 104857600)
                    .append("type", "simple");
            if (limit > 0) {
                sortStage.append("limitAmount", skip + limit);
            }
            plan = sortStage.clone().append("inputStage", plan);
            stages = counted(sortStage, limit > 0 ? Math.min(matched, skip + limit) : matched).append("inputStage", stages);
        }
        if (skip > 0) {
            Document skipStage = new Document("stage", "SKIP").append("skipAmount", skip);
            plan = skipStage.clone().append("inputStage", plan);
            stages = counted(skipStage, afterSkip).append("inputStage", stages);
        }
        if (limit > 0) {
            Document limitStage = new Document("stage", "LIMIT").append("limitAmount", limit);
            plan = limitStage.clone().append("inputStage", plan);
            stages = counted(limitStage, returned).append("inputStage", stages);
        }
        if (projection != null && !projection.isEmpty()) {
            Document projectStage = new Document("stage", "PROJECTION_SIMPLE").append("transformBy", projection);
            plan = projectStage.clone().append("inputStage", plan);
            stages = counted(projectStage, returned).append("inputStage", stages);
        }
        return new Plan(stages, plan, summary, keys, docs, returned, indexName);
    }

    private static Document counted(Document stage, long returned) {
        // Every stage reports an execution time of 0, and works is always one more than the number
        // returned; these figures are set, not measured.
        return stage.append("nReturned", returned).append("executionTimeMillisEstimate", 0)
                .append("works", returned + 1).append("advanced", returned).append("isEOF", 1);
    }

    /** The stored descriptions of the collection's indexes, the _id index first. */
    static List<Document> indexes(MongoDatabase database, MongoCollection<?> collection) {
        List<Document> result = new ArrayList<>();
        MongoCollection<?> stored = database.resolveCollection("system.indexes", false);
        if (stored != null) {
            stored.handleQueryAsStream(new Document("ns", collection.getFullName())).forEach(result::add);
        }
        return result;
    }

    /** The condition the query puts on the field, at the top or inside a top-level $and; null when none. */
    private static Object conditionOn(Document query, String field) {
        if (query.containsKey(field)) {
            return query.get(field);
        }
        if (query.get("$and") instanceof List<?> all) {
            for (Object part : all) {
                if (part instanceof Document document && document.containsKey(field)) {
                    return document.get(field);
                }
            }
        }
        return null;
    }

    private static boolean isIndexable(Object condition) {
        if (!(condition instanceof Document document)) {
            return !(condition instanceof java.util.regex.Pattern);
        }
        if (document.isEmpty() || !document.keySet().iterator().next().startsWith("$")) {
            return true;
        }
        return INDEXABLE.containsAll(document.keySet());
    }

    private static Document without(Document query, String field) {
        Document rest = new Document();
        for (Map.Entry<String, Object> entry : query.entrySet()) {
            if (!entry.getKey().equals(field)) {
                rest.put(entry.getKey(), entry.getValue());
            }
        }
        return rest;
    }

    private static boolean sameDirection(Object sortDirection, Object indexDirection) {
        return sortDirection instanceof Number s && indexDirection instanceof Number i
                && Math.signum(s.doubleValue()) == Math.signum(i.doubleValue());
    }

    /** The index bounds in the server's notation, e.g. [5, 5] or (3, inf.0]. */
    private static String bounds(Object condition) {
        if (condition == null) {
            return "[MinKey, MaxKey]";
        }
        if (!(condition instanceof Document document) || document.isEmpty()
                || !document.keySet().iterator().next().startsWith("$")) {
            return "[" + condition + ", " + condition + "]";
        }
        if (document.containsKey("$eq")) {
            return "[" + document.get("$eq") + ", " + document.get("$eq") + "]";
        }
        if (document.containsKey("$in")) {
            // The server lists each $in value as its own point interval; here the bounds are shown
            // as a single "$in" string.
            return "$in " + document.get("$in");
        }
        String low = document.containsKey("$gte") ? "[" + document.get("$gte") : document.containsKey("$gt") ? "(" + document.get("$gt") : "[-inf.0";
        String high = document.containsKey("$lte") ? document.get("$lte") + "]" : document.containsKey("$lt") ? document.get("$lt") + ")" : "inf.0]";
        return low + ", " + high;
    }

    /** "{ name: 1, age: -1 }" as in a plan summary. */
    static String describe(Document keyPattern) {
        List<String> parts = new ArrayList<>();
        keyPattern.forEach((field, direction) -> parts.add(field + ": " + direction));
        return "{ " + String.join(", ", parts) + " }";
    }
}
