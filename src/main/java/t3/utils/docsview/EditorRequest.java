package t3.utils.docsview;

import app.utils.document.DocumentField;

/**
 * A document about to open in the JSON editor, with the text it will show; used to compute the
 * editor's initial caret position.
 */
public record EditorRequest(DocumentField document, String text) {
}
