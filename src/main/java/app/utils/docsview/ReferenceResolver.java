/*
 * Extracts a reference target from a field in three shapes, tried in order: a driver DBRef value,
 * a raw Document holding $ref, or an object tree node with a $ref child. Any other field gives a
 * triple of nulls rather than null.
 */
package app.utils.docsview;

import org.bson.Document;

import com.mongodb.DBRef;

import app.utils.Triple;
import app.utils.document.FieldNode;
import app.utils.document.ObjectField;

/**
 * Reads where a DBRef field points: the referenced _id, database (may be null) and collection.
 */
public class ReferenceResolver {

  /**
   * @return (id, database, collection); all null when the field holds no reference
   */
  public Triple resolve(FieldNode field) {
    Object value = field.getValue();
    if (value instanceof DBRef ref) {
      return new Triple(ref.getId(), ref.getDatabaseName(), ref.getCollectionName());
    }
    if (value instanceof Document document && document.containsKey("$ref")) {
      // $db is optional in a reference, so a missing key gives a null database.
      return new Triple(document.get("$id"), document.getString("$db"), document.getString("$ref"));
    }
    if (field instanceof ObjectField object && object.getChild("$ref") != null) {
      // Reads the values held by the child nodes, not the nodes themselves.
      return new Triple(object.getFieldValue("$id"), (String) object.getFieldValue("$db"),
          (String) object.getFieldValue("$ref"));
    }
    return new Triple(null, null, null);
  }
}
