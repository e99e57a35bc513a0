package t3.utils.docsview;

import java.util.List;

import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import t3.utils.docsview.dialogs.UpdateScope;

/**
 * A field to add: the field (document or object) it goes into, the missing fields on the way
 * there, its position, name, type and value, and which documents get it.
 *
 * @param parent  the document or object the path starts at
 * @param parents the objects to create between parent and the new field (may be empty)
 * @param index   the position among the parent's fields
 * @param options SELECTION for the parent's document only, SEARCH_QUERY for all documents the
 *                query matches
 */
public record NewFieldRequest(FieldNode parent, List parents, int index, String name, FieldType type, Object value,
                              UpdateScope options) {
}
