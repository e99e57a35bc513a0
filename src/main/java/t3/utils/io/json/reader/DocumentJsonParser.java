package t3.utils.io.json.reader;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

import app.utils.docsview.DocumentOperations;
import app.utils.document.DocumentField;
import t3.utils.parsing.JsonParseException2;
import t3.utils.shell.json.parser.JsonParser2;

/**
 * Reads documents typed as mongo shell JSON: one document, or an array of documents.
 */
public class DocumentJsonParser {

    /** True when the text is an array (its first non-blank character is '['). */
    public boolean isArray(String text) {
        return text != null && text.strip().startsWith("[");
    }

    /**
     * Reads one document.
     *
     * @param allowEmpty when true, blank text gives an empty document
     */
    public DocumentField parseDocument(String text, boolean allowEmpty) throws JsonParseException2 {
        new JsonParser2().validate(text, allowEmpty, false);
        if (text == null || text.isBlank()) {
            return new DocumentField();
        }
        return DocumentOperations.fromDocument(decode(text));
    }

    /**
     * Reads an array of documents; null elements are kept as null.
     *
     * @param allowEmpty when true, blank text gives no documents
     */
    public List<DocumentField> parseArray(String text, boolean allowEmpty) throws JsonParseException2 {
        List<DocumentField> documents = new ArrayList<>();
        if (text == null || text.isBlank()) {
            if (allowEmpty) {
                return documents;
            }
        }
        new JsonParser2().validate(text, allowEmpty, true);
        Document wrapper = decode("{\"a\": " + text + "}");
        for (Object element : wrapper.getList("a", Object.class)) {
            documents.add(element instanceof Document document ? DocumentOperations.fromDocument(document) : null);
        }
        return documents;
    }

    private static Document decode(String json) throws JsonParseException2 {
        return (Document) new JsonParser2().read(json, false, false);
    }
}
