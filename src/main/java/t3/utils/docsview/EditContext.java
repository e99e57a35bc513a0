/*
 * Bundles everything the field dialogs pass to the document operations into one immutable record,
 * assembled through a fluent builder. Callers set the parts on a Builder in any order and then
 * call build(). FieldDialogs reads connection, database, collection and listener for every
 * operation call, the shell for its dialogs and the formatter for value text.
 */
package t3.utils.docsview;

import org.eclipse.swt.widgets.Shell;

import app.utils.JsonFormatter;
import app.utils.connman.Connection;
import app.utils.docsview.DocumentOperations;

/**
 * What the field dialogs need to change a field: where the documents live, the view to report
 * to, the parent shell, the document operations and the value formatter.
 */
record EditContext(Connection connection, String database, String collection, DocumentsViewHost listener, Shell shell,
                   DocumentOperations operations, JsonFormatter formatter) {

  static Builder builder() {
    return new Builder();
  }

  /** Collects the parts of an edit context. */
  static final class Builder {
    /**
     * Each setter below stores its part and returns the builder itself, so calls can be chained.
     */
    private Connection connection;
    private String database;
    private String collection;
    private DocumentsViewHost listener;
    private Shell shell;
    private DocumentOperations operations;
    private JsonFormatter formatter;

    Builder connection(Connection connection) {
      this.connection = connection;
      return this;
    }

    Builder database(String database) {
      this.database = database;
      return this;
    }

    Builder collection(String collection) {
      this.collection = collection;
      return this;
    }

    Builder listener(DocumentsViewHost listener) {
      this.listener = listener;
      return this;
    }

    Builder shell(Shell shell) {
      this.shell = shell;
      return this;
    }

    Builder operations(DocumentOperations operations) {
      this.operations = operations;
      return this;
    }

    Builder formatter(JsonFormatter formatter) {
      this.formatter = formatter;
      return this;
    }

    /**
     * build() checks nothing: a part that was never set is passed on as null.
     */
    EditContext build() {
      return new EditContext(connection, database, collection, listener, shell, operations, formatter);
    }
  }
}
