/*
 * Answers whether a find projection hides the _id field.
 */
package t3.utils.docsview;

import org.bson.Document;

/**
 * Checks on the projection of a find query.
 */
final class ProjectionChecks {

  private ProjectionChecks() {
  }

  /** True when the projection leaves out the _id field ({_id: 0} or {_id: false}). */
  static boolean excludesId(Document projection) {
    if (projection == null || !projection.containsKey("_id")) {
      return false;
    }
    Object value = projection.get("_id");
    // A Boolean counts when it is false; any numeric zero counts (0, 0L or 0.0) because it is
    // compared as a double; a string such as "0" does not.
    if (value instanceof Boolean flag) {
      return !flag;
    }
    return value instanceof Number number && number.doubleValue() == 0;
  }
}
