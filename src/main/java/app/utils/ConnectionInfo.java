/*
 * Rendering helpers for the documents views; each call builds a fresh JsonRenderer, so no renderer
 * state is shared between calls or formats.
 */
package app.utils;

/** How the documents views render and read values: JSON renderers per format, a value's shell-syntax text. */
public class ConnectionInfo {

    /** A renderer of documents in the given JSON format. */
    public t3.utils.io.JsonRenderer getRenderer(t3.utils.export.ExportFormat format) {
        return new t3.utils.io.JsonRenderer().withFormat(format);
    }

    /** The display text of a value (mongo shell syntax). */
    public String format(Object value) {
        return new t3.utils.io.JsonRenderer().format(value).text;
    }

    /** The value of a field as this connection reads it. */
    public Object resolveValue(app.utils.document.FieldNode node) {
        // A null node gives null without a value lookup.
        return node == null ? null : node.getValue();
    }
}
