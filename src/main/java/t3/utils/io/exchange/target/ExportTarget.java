package t3.utils.io.exchange.target;

import app.utils.document.DocumentField;
import t3.utils.io.exchange.target.format.JsonWriterFactory;
import t3.utils.io.exchange.target.sink.ClipboardSink;

/**
 * Where exported documents go: a text format and the sink that receives the text.
 */
public class ExportTarget {

    private final JsonWriterFactory format;
    private final ClipboardSink sink;
    private StringBuilder text;
    private JsonWriterFactory.Writer writer;

    public ExportTarget(JsonWriterFactory format, ClipboardSink sink) {
        this.format = format;
        this.sink = sink;
    }

    /** Targets that store documents themselves (imports) pass no format or sink. */
    protected ExportTarget() {
        this(null, null);
    }

    public void open() throws Exception {
        text = new StringBuilder();
        writer = format.create(text);
    }

    public void write(DocumentField document) throws Exception {
        writer.write(document);
    }

    /** Ends the export and hands the text to the sink. */
    public void close() throws Exception {
        writer.finish();
        sink.accept(text.toString());
    }
}
