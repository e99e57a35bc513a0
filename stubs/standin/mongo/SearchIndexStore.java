/*
 * Keeps Atlas Search index definitions in memory per namespace; create, update, drop and list each
 * check first that search is enabled.
 */
package standin.mongo;

import java.util.ArrayList;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import de.bwaldvogel.mongo.MongoDatabase;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;

/**
 * Part of the MongoDB stand-in: Atlas Search indexes. Stores the definitions sent by createSearchIndexes (and
 * updateSearchIndex), lists them for the $listSearchIndexes stage in the shape Atlas answers with, and drops
 * them (dropSearchIndex). With search switched off, every command fails as on a deployment without search.
 */
final class SearchIndexStore {

    /** The error of a deployment without search. */
    static final int SEARCH_NOT_ENABLED = 31082;

    private final Map<String, Map<String, Document>> indexes = new ConcurrentHashMap<>();
    private final boolean enabled;

    SearchIndexStore(boolean enabled) {
        this.enabled = enabled;
    }

    private void checkEnabled() {
        if (!enabled) {
            throw new MongoServerError(SEARCH_NOT_ENABLED, "SearchNotEnabled",
                    "Using Atlas Search Database Commands and the $listSearchIndexes aggregation stage requires additional configuration.");
        }
    }

    private Map<String, Document> of(String namespace) {
        return indexes.computeIfAbsent(namespace, name -> new LinkedHashMap<>());
    }

    private static void checkCollection(MongoDatabase database, String collection) {
        if (database.resolveCollection(collection, false) == null) {
            throw new MongoServerError(26, "NamespaceNotFound",
                    "Collection '" + database.getDatabaseName() + "." + collection + "' does not exist.");
        }
    }

    Document create(MongoDatabase database, String collection, List<?> specs) {
        checkEnabled();
        checkCollection(database, collection);
        Map<String, Document> stored = of(database.getDatabaseName() + "." + collection);
        List<Document> created = new ArrayList<>();
        synchronized (stored) {
            for (Object item : specs) {
                Document spec = (Document) item;
                String name = spec.get("name") instanceof String given ? given : "default";
                if (stored.containsKey(name)) {
                    throw new MongoServerError(68, "IndexAlreadyExists", "Index " + name + " already exists.");
                }
                if (!(spec.get("definition") instanceof Document definition)) {
                    throw new MongoServerError(9, "FailedToParse", "The search index " + name + " has no definition.");
                }
                String type = spec.get("type") instanceof String given ? given : "search";
                // The id is 24 hex characters cut from a random UUID rather than an ObjectId as
                // Atlas gives.
                String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
                stored.put(name, describe(id, name, type, definition));
                created.add(new Document("id", id).append("name", name));
            }
        }
        return new Document("indexesCreated", created).append("ok", 1.0);
    }

    Document update(MongoDatabase database, String collection, Document command) {
        checkEnabled();
        Map<String, Document> stored = of(database.getDatabaseName() + "." + collection);
        synchronized (stored) {
            Document index = find(stored, command);
            if (!(command.get("definition") instanceof Document definition)) {
                throw new MongoServerError(9, "FailedToParse", "updateSearchIndex needs a definition.");
            }
            stored.put((String) index.get("name"), describe((String) index.get("id"), (String) index.get("name"),
                    (String) index.get("type"), definition));
        }
        return new Document("ok", 1.0);
    }

    Document drop(MongoDatabase database, String collection, Document command) {
        checkEnabled();
        Map<String, Document> stored = of(database.getDatabaseName() + "." + collection);
        synchronized (stored) {
            stored.remove((String) find(stored, command).get("name"));
        }
        return new Document("ok", 1.0);
    }

    /** The indexes of the collection, all or the one named (or with the id) in the stage's options. */
    List<Document> list(MongoDatabase database, String collection, Document options) {
        checkEnabled();
        Map<String, Document> stored = of(database.getDatabaseName() + "." + collection);
        List<Document> result = new ArrayList<>();
        synchronized (stored) {
            for (Document index : stored.values()) {
                if ((options.get("name") == null || options.get("name").equals(index.get("name")))
                        && (options.get("id") == null || options.get("id").equals(index.get("id")))) {
                    result.add(index.cloneDeeply());
                }
            }
        }
        return result;
    }

    /** Forgets the search indexes of a dropped collection. */
    void dropCollection(String namespace) {
        indexes.remove(namespace);
    }

    private static Document find(Map<String, Document> stored, Document command) {
        for (Document index : stored.values()) {
            if (index.get("name").equals(command.get("name")) || index.get("id").equals(command.get("id"))) {
                return index;
            }
        }
        throw new MongoServerError(27, "IndexNotFound", "Search index " + (command.get("name") != null ? command.get("name") : command.get("id")) + " not found.");
    }

    /** An index as $listSearchIndexes shows it; the stand-in builds it at once, so it is ready and queryable. */
    private static Document describe(String id, String name, String type, Document definition) {
        Document version = new Document("version", 0).append("createdAt", Instant.now());
        Document mainIndex = new Document("status", "READY").append("queryable", true)
                .append("definitionVersion", version).append("definition", definition);
        // The status detail always names this one fixed host, whatever the deployment.
        Document host = new Document("hostname", "standin-shard-00-00").append("status", "READY").append("queryable", true)
                .append("mainIndex", mainIndex);
        return new Document("id", id).append("name", name).append("type", type).append("status", "READY")
                .append("queryable", true).append("latestDefinitionVersion", version).append("latestDefinition", definition)
                .append("statusDetail", List.of(host));
    }
}
