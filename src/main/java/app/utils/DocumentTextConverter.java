/*
 * Two-step conversion of a document to text: withFormat picks the export format and returns a
 * Conversion, whose convert returns a Converted carrying the result in a public final field.
 */
package app.utils;

import app.utils.document.DocumentField;
import t3.utils.export.ExportFormat;

/**
 * Writes a document as text in one of the export formats, e.g.
 * {@code converter.withFormat(ExportFormat.JSON_SIMPLE_MULTILINE).convert(document).text}.
 */
public interface DocumentTextConverter {

    /** The conversion into the given format. */
    Conversion withFormat(ExportFormat format);

    /** A conversion of documents into one text format. */
    interface Conversion {
        Converted convert(DocumentField document);
    }

    /** A document written as text. */
    final class Converted {
        public final String text;

        public Converted(String text) {
            this.text = text;
        }
    }
}
