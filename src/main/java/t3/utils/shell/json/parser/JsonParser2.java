/*
 * Parses mongo shell JSON with the BSON driver's JsonReader and DocumentCodec, after a text pass
 * that rewrites DBRef(...) calls into $ref/$id/$db documents. read does the work: it checks for
 * blank or array text, wraps an array in a one-key document, decodes through a CountingReader and
 * then turns the $ref documents back into DBRef objects. The decoded text differs from the user's
 * by an added prefix and the rewritten DBRefs. Error positions are therefore mapped back using the
 * reader's character count, the prefix length and the offsets recorded by the text pass. parse and
 * validate both go through read.
 */
package t3.utils.shell.json.parser;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bson.Document;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.DocumentCodec;
import org.bson.json.JsonReader;

import com.mongodb.DBRef;

import app.utils.document.DocumentField;
import t3.utils.command.CommandBuilder;
import t3.utils.parsing.JsonParseException2;

/**
 * Reads mongo shell JSON (unquoted keys, ObjectId(), ISODate(), NumberLong(), DBRef(), /regex/ and the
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
        // read is called with allowArray false, so the value it returns is a Document and the cast
        // holds.
        return CommandBuilder.fromDocument((Document) read(text, allowEmpty, false));
    }

    /**
     * Checks that the text is one readable document (or, with allowArray, an array of documents).
     */
    public void validate(String text, boolean allowEmpty, boolean allowArray) throws JsonParseException2 {
        read(text, allowEmpty, allowArray);
    }

    /**
     * Reads one document (or, with allowArray, an array of documents) as the driver's values.
     */
    public Object read(String text, boolean allowEmpty, boolean allowArray) throws JsonParseException2 {
        // Null text is treated as empty, so it follows the allowEmpty rule instead of failing on a
        // method call.
        final String source = text == null ? "" : text;
        if (source.isBlank()) {
            if (allowEmpty) {
                return new Document();
            }
            throw JsonParseException2.at(source, 0, "Empty JSON text", null);
        }
        final String trimmed = source.strip();
        // Only the first non-space character decides; text that starts with "[" is an array.
        final boolean array = trimmed.startsWith("[");
        if (array && !allowArray) {
            // Only white space comes before the leading bracket, so the first '[' in the untrimmed
            // text is that bracket.
            throw JsonParseException2.at(source, source.indexOf('['), "Expected a document but found an array", null);
        }
        // An array is read as the value of a wrapper document, so the same reader handles it.
        final String prefix = array ? "{\"a\":" : "";
        // Filled by dbRefs(String, TreeMap). Keys are offsets in the rewritten text, and values
        // are the running total of characters added up to there, for mapping errors back.
        final TreeMap<Integer, Integer> added = new TreeMap<>();
        // The reader sees the prefix, the rewritten text and, for arrays, a closing "}". For
        // example, [{x:1}] is read as {"a":[{x:1}]}.
        final CountingReader reader = new CountingReader(new StringReader(prefix + dbRefs(source, added)
                + (array ? "}" : "")));
        final Object result;
        try {
            // The decoded tree goes through dbRefs(Object), which turns each nested $ref/$id[/$db]
            // document into a DBRef.
            final Document document = (Document) dbRefs(new DocumentCodec().decode(new JsonReader(reader),
                    DecoderContext.builder().build()));
            result = array ? document.get("a") : document;
        } catch (RuntimeException e) {
            // count is how many characters the reader has pulled in. count - 1 is taken as the
            // failing character, and the prefix is taken off to land in the rewritten text; the
            // result is clamped at 0 for a failure inside the prefix. For example, an array with
            // its 5-character prefix and a count of 12 gives offset 6.
            final int offset = Math.max(0, reader.count - 1 - prefix.length());
            // at maps the offset in the rewritten text back to the user's text before it is
            // reported.
            throw JsonParseException2.at(source, at(added, offset), message(e), e);
        }
        // Nothing but white space may follow the document.
        final int rest = reader.firstNonSpace();
        if (rest >= 0) {
            // rest is a position in the prefixed text, so the prefix is taken off before mapping
            // back.
            throw JsonParseException2.at(source, at(added, rest - prefix.length()),
                    "Unexpected text after the end of the document", null);
        }
        if (array) {
            // Decoding the wrapper accepts any values in the array, so each element is checked to
            // be a document. The error points at the opening bracket, not at the element.
            for (Object element : (List<?>) result) {
                if (!(element instanceof Document)) {
                    throw JsonParseException2.at(source, source.indexOf('['), "Every array element must be a document", null);
                }
            }
        }
        return result;
    }

    /**
     * The text with each DBRef(ns, id[, db]) written as {"$ref": ns, "$id": id[, "$db": db]}, which the reader takes
     * in; added maps each offset of the result where text was put in to the characters put in up to there.
     */
    private static String dbRefs(String text, TreeMap<Integer, Integer> added) {
        final StringBuilder out = new StringBuilder();
        // per DBRef being read: its depth of brackets, the arguments read
        final Deque<int[]> refs = new ArrayDeque<>();
        // The open quote character while inside a string, else 0. DBRef text inside strings is
        // copied unchanged.
        char quote = 0;
        for (int i = 0; i < text.length(); i++) {
            final int start = i;
            final char c = text.charAt(i);
            String put = String.valueOf(c);
            if (quote != 0) {
                // An escaped character is copied together with its backslash and skipped, so an
                // escaped quote does not end the string.
                if (c == '\\' && i + 1 < text.length()) {
                    put += text.charAt(++i);
                } else if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (text.startsWith("DBRef", i) && (i == 0 || !Character.isJavaIdentifierPart(text.charAt(i - 1)))
                    && text.substring(i + 5).stripLeading().startsWith("(")) {
                // Jumps to the "(", so "DBRef" and any spaces before the parenthesis are replaced
                // by the single put text. For example, DBRef( (6 characters) becomes {"$ref": (9
                // characters), which adds 3.
                i = text.indexOf('(', i);
                put = "{\"$ref\": ";
                // Kept as a stack, so a DBRef inside another's arguments keeps its own depth and
                // count; the inner one is always closed first.
                refs.push(new int[2]);
            } else if (!refs.isEmpty()) {
                final int[] ref = refs.peek();
                // Only a ")" at depth 0 closes the DBRef, turning it into "}". The parentheses of
                // an inner call such as ObjectId("...") raise and lower the depth first.
                if (c == ')' && ref[0] == 0) {
                    put = "}";
                    refs.pop();
                } else if (c == ',' && ref[0] == 0) {
                    // The first top-level comma starts $id and any later one starts $db. For
                    // example, DBRef("c", 1, "d") becomes {"$ref": "c", "$id": 1, "$db": "d"}
                    // apart from spacing.
                    put = ++ref[1] == 1 ? ", \"$id\": " : ", \"$db\": ";
                } else if (c == '(' || c == '[' || c == '{') {
                    ref[0]++;
                } else if (c == ')' || c == ']' || c == '}') {
                    ref[0]--;
                }
            }
            out.append(put);
            // An entry is recorded whenever the written text differs in length from the input
            // consumed. It is keyed at the end of the output so far and holds the running total
            // added. For example, a comma written as , "$id": (9 characters) adds 8.
            if (put.length() != i - start + 1) {
                added.put(out.length(),
                        (added.isEmpty() ? 0 : added.lastEntry().getValue()) + put.length() - (i - start + 1));
            }
        }
        return out.toString();
    }

    /** The offset in the text of an offset in its form with DBRefs written out. */
    private static int at(TreeMap<Integer, Integer> added, int offset) {
        // floorEntry finds the last insertion at or before the offset, and its running total is
        // subtracted. For example, after a DBRef( at the start (3 added, keyed at 9), rewritten
        // offset 20 maps to 17. Before the first key, the offset is unchanged.
        final Map.Entry<Integer, Integer> entry = added.floorEntry(offset);
        return entry == null ? offset : Math.max(0, offset - entry.getValue());
    }

    /** The value with each {"$ref": ns, "$id": id[, "$db": db]} document as the DBRef it stands for. */
    @SuppressWarnings("unchecked")
    private static Object dbRefs(Object value) {
        if (value instanceof Document document) {
            // Only a document with exactly a string $ref and an $id, plus an optional string $db,
            // becomes a DBRef; extra keys keep it a plain document. getString("$db") is null when
            // there is no $db.
            if (document.get("$ref") instanceof String ns && document.containsKey("$id")
                    && document.size() == (document.get("$db") instanceof String ? 3 : 2)) {
                return new DBRef(document.getString("$db"), ns, document.get("$id"));
            }
            // Any other document has its values replaced in place, recursing into nested documents
            // and lists.
            document.replaceAll((key, v) -> dbRefs(v));
        } else if (value instanceof List<?> list) {
            ((List<Object>) list).replaceAll(JsonParser2::dbRefs);
        }
        return value;
    }

    /**
     * Driver exceptions may carry no message, and then the class name is reported instead.
     */
    private static String message(RuntimeException e) {
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }

    /**
     * Counts the characters handed to the JSON reader, so a failure can be placed in the text.
     */
    private static final class CountingReader extends Reader {
        private final Reader in;
        /**
         * Characters delivered so far, counted by both read and firstNonSpace. read in JsonParser2
         * uses it to place a failure.
         */
        int count;

        CountingReader(Reader in) {
            this.in = in;
        }

        @Override
        public int read(char[] buffer, int off, int len) throws IOException {
            final int n = in.read(buffer, off, len);
            if (n > 0) {
                // n is -1 at end of input, which must not lower the count.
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
                // Reads one character at a time straight from the wrapped reader and returns the
                // 0-based offset of the first non-space character in the whole text fed in.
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
