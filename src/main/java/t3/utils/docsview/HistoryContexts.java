/*
 * Turns a connection, database and collection into the history context attached to edits,
 * delegating to ContextCapture; FieldDialogs uses it for value edits.
 */
package t3.utils.docsview;

import app.utils.connman.Connection;
import t3.history.context.ContextCapture;
import t3.history.model.HistoryContext;

/**
 * Creates the history context of changes made from a documents view.
 */
final class HistoryContexts {

  private HistoryContexts() {
  }

  /** The context of a change to the given collection. */
  static HistoryContext forCollection(Connection connection, String database, String collection) {
    return ContextCapture.of(connection, database, collection);
  }
}
