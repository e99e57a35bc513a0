package standin.mongo;

import java.util.ArrayList;
import java.util.List;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoDatabase;
import de.bwaldvogel.mongo.backend.DefaultQueryMatcher;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;

/**
 * Part of the MongoDB stand-in: views (the in-memory server makes a plain collection of a create with viewOn).
 * A view is kept as the server keeps it, {_id: "db.view", viewOn, pipeline} in the database's system.views;
 * listCollections lists it with type "view" (and applies its filter, which the in-memory server ignores), find
 * and aggregate on it run its pipeline on the collection it reads, and drop removes it.
 */
final class ViewStore {

    private static final String VIEWS = "system.views";

    /** create with viewOn: stores the view; a name in use is refused as the server refuses it. */
    Document create(MongoDatabase database, Document command) {
        String name = (String) command.get("create");
        if (database.resolveCollection(name, false) != null || find(database, name) != null) {
            throw new MongoServerError(48, "NamespaceExists", "Namespace already exists: " + id(database, name));
        }
        MongoCollection<?> views = database.resolveCollection(VIEWS, false);
        if (views == null) {
            views = database.createCollectionOrThrowIfExists(VIEWS);
        }
        views.addDocument(new Document("_id", id(database, name)).append("viewOn", command.get("viewOn"))
                .append("pipeline", command.getOrDefault("pipeline", List.of())));
        return new Document("ok", 1.0);
    }

    /** drop of a view: removes it; false when the name is no view. */
    boolean drop(MongoDatabase database, String name) {
        Document view = find(database, name);
        if (view != null) {
            database.resolveCollection(VIEWS, false).removeDocument(view);
        }
        return view != null;
    }

    /** The listCollections answer with the views added and the command's filter applied. */
    Document list(MongoDatabase database, Document command, Document reply) {
        Document cursor = (Document) reply.get("cursor");
        List<Object> batch = new ArrayList<>((List<?>) cursor.get("firstBatch"));
        MongoCollection<?> views = database.resolveCollection(VIEWS, false);
        for (Document view : views == null ? List.<Document>of() : views.queryAll()) {
            batch.add(new Document("name", ((String) view.get("_id")).substring(database.getDatabaseName().length() + 1))
                    .append("type", "view").append("options", new Document("viewOn", view.get("viewOn"))
                            .append("pipeline", view.get("pipeline"))).append("info", new Document("readOnly", true)));
        }
        if (command.get("filter") instanceof Document filter) {
            batch.removeIf(entry -> !new DefaultQueryMatcher().matches((Document) entry, filter));
        }
        cursor.put("firstBatch", batch);
        return reply;
    }

    /**
     * find or aggregate on a view: the aggregate on the collection it reads with the view's pipeline (and those of
     * the views it reads) first; null when the name is no view.
     */
    Document onView(MongoDatabase database, String command, Document query) {
        String name = String.valueOf(query.get(command));
        Document view = find(database, name);
        if (view == null) {
            return null;
        }
        List<Object> pipeline = new ArrayList<>();
        if ("find".equalsIgnoreCase(command)) {
            addStage(pipeline, "$match", query.get("filter"));
            addStage(pipeline, "$sort", query.get("sort"));
            addStage(pipeline, "$skip", query.get("skip"));
            addStage(pipeline, "$limit", query.get("limit") instanceof Number limit ? Math.abs(limit.intValue()) : null);
            addStage(pipeline, "$project", query.get("projection"));
        } else {
            pipeline.addAll((List<?>) query.get("pipeline"));
        }
        for (; view != null; view = find(database, name)) {
            pipeline.addAll(0, (List<?>) view.get("pipeline"));
            name = (String) view.get("viewOn");
        }
        return new Document("aggregate", name).append("pipeline", pipeline).append("cursor", new Document());
    }

    private static void addStage(List<Object> pipeline, String stage, Object value) {
        if (value instanceof Document document && !document.isEmpty() || value instanceof Number number && number.intValue() > 0) {
            pipeline.add(new Document(stage, value));
        }
    }

    private static Document find(MongoDatabase database, String name) {
        MongoCollection<?> views = database.resolveCollection(VIEWS, false);
        return views == null ? null : views.handleQueryAsStream(new Document("_id", id(database, name))).findFirst().orElse(null);
    }

    private static String id(MongoDatabase database, String name) {
        return database.getDatabaseName() + "." + name;
    }
}
