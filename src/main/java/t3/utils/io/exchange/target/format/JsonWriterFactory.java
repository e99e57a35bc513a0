package t3.utils.io.exchange.target.format;

import app.utils.TypeHints;
import app.utils.document.DocumentField;
import t3.utils.export.formatoptions.JsonFormatOptions;
import t3.utils.io.JsonRenderer;

/**
 * Writes documents as JSON text in the configured format, one after the other or as an array.
 */
public class JsonWriterFactory {

    private final JsonFormatOptions options;

    public JsonWriterFactory(JsonFormatOptions options) {
        this.options = options;
    }

    /** A writer appending documents to the given text. */
    public Writer create(StringBuilder out) {
        return new Writer(out);
    }

    /** Appends documents to a text. */
    public final class Writer {
        private final StringBuilder out;
        private final JsonRenderer renderer = new JsonRenderer().withFormat(options.getFormat());
        private int count;

        Writer(StringBuilder out) {
            this.out = out;
            if (options.isAsArray()) {
                out.append('[');
            }
        }

        public void write(DocumentField document) {
            if (count > 0) {
                out.append(options.isAsArray() ? ",\n" : "\n");
            } else if (options.isAsArray()) {
                out.append('\n');
            }
            out.append(renderer.render(document, TypeHints.NONE).text);
            count++;
        }

        public void finish() {
            if (options.isAsArray()) {
                out.append("\n]");
            }
        }
    }
}
