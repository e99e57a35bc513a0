package t3.utils.codegen;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

import com.mongodb.MongoClientSettings;
import com.mongodb.client.model.Collation;

import t3.utils.query.model.FindQuery;
import t3.utils.query.model.QueryExplanation;

/**
 * Writes a find query as code of a language (the collection tab's Query Code): for the MongoDB
 * Shell, {@code use db;} and {@code db.getCollection(...).find(filter, projection)} with the
 * sort, skip, limit, collation and disk use that were set.
 */
public final class ShellFormatter {

    public static final String MONGODB_SHELL = "MongoDB Shell";

    private static final JsonWriterSettings JSON = JsonWriterSettings.builder().outputMode(JsonMode.SHELL)
            .indent(true).indentCharacters("    ").build();

    private final String language;

    private ShellFormatter(String language) {
        this.language = language;
    }

    /** The formatter of the language; the MongoDB Shell is the language the program writes. */
    public static ShellFormatter forLanguage(String language) {
        if (!MONGODB_SHELL.equalsIgnoreCase(language)) {
            throw new IllegalArgumentException("No code for " + language);
        }
        return new ShellFormatter(MONGODB_SHELL);
    }

    public String getLanguage() {
        return language;
    }

    /** The query as code; empty when there is no query. */
    public String format(QueryExplanation explanation) {
        FindQuery query = explanation == null ? null : explanation.getQuery();
        if (query == null) {
            return "";
        }
        StringBuilder code = new StringBuilder();
        if (query.getDatabase() != null) {
            code.append("use ").append(query.getDatabase()).append(";\n");
        }
        code.append("db.getCollection(\"").append(escape(query.getCollection())).append("\").find(\n");
        code.append(indent(json(query.getFilter())));
        Document projection = query.getProjectionDoc();
        if (projection != null && !projection.isEmpty()) {
            code.append(",\n").append(indent(json(projection)));
        }
        code.append("\n)");
        Document sort = query.getSortDoc();
        if (sort != null && !sort.isEmpty()) {
            code.append(".sort(").append(json(sort)).append(")");
        }
        if (query.getSkip() > 0) {
            code.append(".skip(").append(query.getSkip()).append(")");
        }
        if (query.getLimit() > 0) {
            code.append(".limit(").append(query.getLimit()).append(")");
        }
        Collation collation = query.getCollation();
        if (collation != null) {
            code.append(".collation(").append(collation.asDocument().toJson(JSON)).append(")");
        }
        if (query.isAllowDiskUse()) {
            code.append(".allowDiskUse(true)");
        }
        return code.append(";\n").toString();
    }

    private static String json(Document document) {
        return document == null ? "{}" : document.toJson(JSON, MongoClientSettings.getDefaultCodecRegistry().get(Document.class));
    }

    private static String indent(String text) {
        return "    " + text.replace("\n", "\n    ");
    }

    private static String escape(String name) {
        return name == null ? "" : name.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
