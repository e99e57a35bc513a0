package t3.utils.shell.json.parser;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.List;

import org.bson.Document;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.DocumentCodec;
import org.bson.json.JsonReader;

import app.utils.document.DocumentField;
import t3.utils.command.CommandBuilder;
import t3.utils.parsing.JsonParseException2;

/**
 * Reads mongo shell JSON (unquoted keys, ObjectId(), ISODate(), NumberLong(), /regex/ and the
 * like) into a {@link DocumentField} tree, reporting where the text stops being readable.
 */
public class JsonParser2 {

    /**
     * Parses one document.
     *
     * @param text       the JSON text
     * @param allowEmpty when true, blank text gives an empty document instead of an error
     */
    public DocumentField parse(String text, boolean allowEmpty) throws JsonParseException2 {
        return CommandBuilder.fromDocument((Document) read(text, allowEmpty, false));
    }

    /**
     * Checks that the text is one readable document (or, with allowArray, an array of documents).
     */
    public void validate(String text, boolean allowEmpty, boolean allowArray) throws JsonParseException2 {
        read(text, allowEmpty, allowArray);
    }

    private Object read(String text, boolean allowEmpty, boolean allowArray) throws JsonParseException2 {
        final String source = text == null ? "" : text;
        if (source.isBlank()) {
            if (allowEmpty) {
                return new Document();
            }
            throw JsonParseException2.at(source, 0, "Empty JSON text", null);
        }
        final String trimmed = source.strip();
        final boolean array = trimmed.startsWith("[");
        if (array && !allowArray) {
            throw JsonParseException2.at(source, source.indexOf('['), "Expected a document but found an array", null);
        }
        // An array is read as the value of a wrapper document, so the same reader handles it.
        final String prefix = array ? "{\"a\":" : "";
        final CountingReader reader = new CountingReader(new StringReader(prefix + source + (array ? "}" : "")));
        final Object result;
        try {
            final Document document = new DocumentCodec().decode(new JsonReader(reader), DecoderContext.builder().build());
            result = array ? document.get("a") : document;
        } catch (RuntimeException e) {
            final int offset = Math.max(0, reader.count - 1 - prefix.length());
            throw JsonParseException2.at(source, offset, message(e), e);
        }
        // Nothing but white space may follow the document.
        final int rest = reader.firstNonSpace();
        if (rest >= 0) {
            throw JsonParseException2.at(source, rest - prefix.length(), "Unexpected text after the end of the document", null);
        }
        if (array) {
            for (Object element : (List<?>) result) {
                if (!(element instanceof Document)) {
                    throw JsonParseException2.at(source, source.indexOf('['), "Every array element must be a document", null);
                }
            }
        }
        return result;
    }

    private static String message(RuntimeException e) {
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }

    /**
     * Counts the characters handed to the JSON reader, so a failure can be placed in the text.
     */
    private static final class CountingReader extends Reader {
        private final Reader in;
        int count;

        CountingReader(Reader in) {
            this.in = in;
        }

        @Override
        public int read(char[] buffer, int off, int len) throws IOException {
            final int n = in.read(buffer, off, len);
            if (n > 0) {
                count += n;
            }
            return n;
        }

        /**
         * Reads on to the first character that isn't white space; its offset, or -1 at the end.
         */
        int firstNonSpace() {
            try {
                int c;
                while ((c = in.read()) >= 0) {
                    count++;
                    if (!Character.isWhitespace(c)) {
                        return count - 1;
                    }
                }
            } catch (IOException e) {
                return -1;
            }
            return -1;
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }
}
