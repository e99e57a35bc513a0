/*
 * Splits a character stream into documents without loading it whole. next() skips separators, then
 * counts brackets outside strings to find where one top-level document ends, and hands that text
 * to Document.parse. The stream counts lines as it reads, so errors can name the line where a
 * document starts.
 */
package t3.utils.export;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

import org.bson.Document;
import org.bson.json.JsonParseException;

/**
 * Reads the documents of a JSON text one by one: one document per line (mongoexport), a JSON array
 * of documents, or documents one after the other. Extended JSON ($oid, $date...) is understood. A
 * document that is not valid JSON is reported with the line it starts on.
 */
public class JsonDocumentStream implements Closeable {

    private final Reader reader;
    private final String sourceName;
    private int line = 1;
    /**
     * Tracks only one outer array level. A second '[' met between documents is not skipped and is
     * reported as an unexpected character.
     */
    private boolean inArray;

    public JsonDocumentStream(Reader reader, String sourceName) {
        // Wrapped in a BufferedReader because characters are read one at a time.
        this.reader = reader instanceof BufferedReader ? reader : new BufferedReader(reader);
        this.sourceName = sourceName;
    }

    /**
     * The next document, or null at the end of the text.
     *
     * @throws IOException when the text can't be read or holds something that is not a document
     */
    public Document next() throws IOException {
        int c;
        // Skip what may stand between documents: white space, the brackets of an array, commas.
        while (true) {
            c = read();
            if (c == -1) {
                return null;
            }
            // Commas and whitespace are skipped wherever they stand between documents, so
            // "{...},{...}" and one document per line both work.
            if (Character.isWhitespace(c) || c == ',') {
                continue;
            }
            // For "[{\"a\":1},{\"b\":2}]": the '[' is skipped, the first document is read, then
            // ',' is skipped, the second is read, then ']' is skipped and the next call returns
            // null.
            if (c == '[' && !inArray) {
                inArray = true;
                continue;
            }
            if (c == ']' && inArray) {
                inArray = false;
                continue;
            }
            break;
        }
        // The line the '{' was found on; newlines inside the document do not change it.
        int startLine = line;
        if (c != '{') {
            throw new IOException(message(startLine, "expected a document starting with '{' but found '" + (char) c + "'"));
        }
        StringBuilder text = new StringBuilder();
        text.append((char) c);
        // Depth counts braces and brackets together, so nested objects and arrays are taken whole;
        // the document ends when depth returns to 0.
        int depth = 1;
        boolean inString = false;
        boolean escaped = false;
        char quote = 0;
        while (depth > 0) {
            c = read();
            if (c == -1) {
                throw new IOException(message(startLine, "the document is not closed before the end of the text"));
            }
            text.append((char) c);
            // Inside a string, brackets do not count: in {"a":"}"} the quoted '}' leaves depth at
            // 1. An escaped quote, as in "a\"b", does not end the string.
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == quote) {
                    inString = false;
                }
            } else if (c == '"' || c == '\'') {
                inString = true;
                quote = (char) c;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            }
        }
        try {
            // Only the text of this one document is parsed, so a bad document reports its own line
            // and the position after it is not lost.
            return Document.parse(text.toString());
        } catch (JsonParseException | IllegalArgumentException e) {
            // Parse failures become IOException so callers handle read and parse errors the same
            // way.
            throw new IOException(message(startLine, e.getMessage()), e);
        }
    }

    private String message(int atLine, String detail) {
        return "Invalid JSON in " + sourceName + " at line " + atLine + ": " + detail;
    }

    private int read() throws IOException {
        int c = reader.read();
        // Only '\n' moves the line count, so "\r\n" counts once and a bare '\r' not at all.
        if (c == '\n') {
            line++;
        }
        return c;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
