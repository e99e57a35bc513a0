/*
 * Keeps an in-memory map from a field location to the reference target chosen for it. setTarget
 * stores a choice, and getTarget reads it back or falls back to a guess from the field name. The
 * map is concurrent, so calls from different threads need no extra locking.
 */
package t3.utils.docsview;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.utils.connman.Connection;

/**
 * Remembers, per connection, collection and field path, which collection the object ids of a
 * field refer to, so following a reference offers the last choice again.
 */
class OptionsPanelBase {

  private final Map<String, ReferenceTarget> targets = new ConcurrentHashMap<>();

  /**
   * The parts are joined with NUL characters; a null connection contributes empty text instead of
   * its id.
   */
  private static String key(Connection connection, String database, String collection, String path) {
    return (connection == null ? "" : String.valueOf(connection.getId())) + "\0" + database + "\0" + collection
        + "\0" + path;
  }

  /**
   * The remembered target, or a guess: the same database and the collection named after the
   * field without its id suffix ("userId" and "user_id" give "user").
   */
  ReferenceTarget getTarget(Connection connection, String database, String collection, String path) {
    ReferenceTarget target = targets.get(key(connection, database, collection, path));
    if (target != null) {
      return target;
    }
    // The last path segment is taken, so 'order.customerId' gives 'customerId', which the
    // case-insensitive pattern turns into 'customer'; 'user_ID' gives 'user' the same way.
    String field = path == null ? "" : path.substring(path.lastIndexOf('.') + 1);
    String guess = field.replaceFirst("(?i)_?id$", "");
    // A field named just 'id' or '_id' leaves nothing, so the guess falls back to the field's own
    // collection.
    if (guess.isEmpty()) {
      guess = collection;
    }
    return new ReferenceTarget(database, guess);
  }

  void setTarget(Connection connection, String database, String collection, String path, String targetDatabase,
                 String targetCollection) {
    targets.put(key(connection, database, collection, path), new ReferenceTarget(targetDatabase, targetCollection));
  }
}
