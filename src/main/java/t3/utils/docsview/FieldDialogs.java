/*
 * Static dialogs that each collect one field change from the user and hand it to the document
 * operations from an EditContext. A method returns false or null when the user cancels or the
 * input is refused. Otherwise it returns what the operation call reports. Top-level _id fields can
 * be neither edited nor renamed. Adding a field can reach every document the query matches, after
 * confirmation through confirmer; elements and value edits stay within one document.
 */
package t3.utils.docsview;

import java.util.List;
import java.util.function.Predicate;

import org.bson.Document;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

import app.utils.document.ArrayField;
import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import app.utils.document.ObjectField;
import t3.utils.docsview.dialogs.UpdateScope;
import t3.utils.docsview.dialogs.ValueEditDialog;
import t3.utils.gui.dialogs.Dialogs;
import t3.utils.json.JsonParsing;
import t3.utils.parsing.JsonParseException2;

/**
 * The dialogs that change one field: edit its value, rename it, add a field or element, remove
 * a field or element. Each starts the change through the document operations and reports
 * whether it did.
 */
final class FieldDialogs {

  private FieldDialogs() {
  }

  /** Asks the user to confirm a change to many documents; true when confirmed. */
  static Predicate<String> confirmer(Shell shell) {
    // Returned as a predicate so the operation can ask with its own message; only addField passes
    // it on, and addElement passes null instead.
    return message -> Dialogs.confirmWithButton(shell, "Confirm Update", message, "Update");
  }

  /** Edits the field's value and type; true when the update started. */
  static boolean editValue(EditContext context, FieldNode field, String queryText) {
    // Only an _id directly under the document is refused; an _id nested in an object can still be
    // edited.
    if (field.isChildOfDocument() && "_id".equals(field.getName())) {
      Dialogs.showWarning(context.shell(), "Edit Value", "_id field cannot be changed");
      return false;
    }
    ValueEditDialog dialog = new ValueEditDialog(context.shell(), context.formatter());
    // The dialog gets the collection's history context, so the edit is recorded against this
    // collection.
    dialog.setHistoryContext(HistoryContexts.forCollection(context.connection(), context.database(),
        context.collection()));
    // Objects and arrays are shown as their whole rendered text with no type hints; scalar values
    // use the formatter's edit text.
    String text = field instanceof ObjectField || field instanceof ArrayField
        ? context.formatter().getValueFormatter().render(field, app.utils.TypeHints.NONE).text
        : context.formatter().editText(field.getValue());
    // Both trailing flags are false here, whereas addField sets them from whether the target is
    // top level.
    if (dialog.open(field, field.getPath(), text, field.getFieldType(), false, false) != Window.OK) {
      return false;
    }
    return context.operations().setValue(context.connection(), context.database(), context.collection(),
        context.listener(), field, dialog.getFieldType(), dialog.getValue(), java.util.Optional.empty());
  }

  /** Renames the field; true when the rename started. */
  static boolean rename(EditContext context, FieldNode field, String queryText) {
    // The same top-level _id rule as editValue.
    if (field.isChildOfDocument() && "_id".equals(field.getName())) {
      Dialogs.showWarning(context.shell(), "Rename Field", "_id field cannot be renamed");
      return false;
    }
    // The validator returns an error for a blank name, or for one containing '.' or starting with
    // '$' (for example 'a.b' or '$x'). An unchanged name returns empty text, which in a JFace
    // InputDialog keeps OK disabled without showing a message. null accepts the name.
    InputDialog dialog = new InputDialog(context.shell(), "Rename Field", "New name of '" + field.getPath() + "':",
        field.getName(), value -> value.isBlank() ? "Enter a name"
            : value.contains(".") || value.startsWith("$") ? "The name must not contain '.' or start with '$'"
            : value.equals(field.getName()) ? "" : null);
    if (dialog.open() != Window.OK) {
      return false;
    }
    // The name is trimmed only here, after validation, before it goes to the rename operation.
    return context.operations().renameField(context.connection(), context.database(), context.collection(),
        context.listener(), field, dialog.getValue().trim());
  }

  /**
   * Adds a field to an object or document.
   *
   * @return the new field's name when the update started, otherwise null
   */
  static String addField(EditContext context, ObjectField object, String queryText) {
    ValueEditDialog dialog = new ValueEditDialog(context.shell(), context.formatter());
    dialog.setNameEditable(true);
    // The target counts as top level when it has no parent or is a whole document; only then are
    // the dialog's extra options turned on, and the first of them also needs a query text.
    boolean topLevel = object.getParent() == null || object instanceof app.utils.document.DocumentField;
    // A document shows an empty path, since its fields sit at the root.
    if (dialog.open(object, object instanceof app.utils.document.DocumentField ? "" : object.getPath(), "",
        FieldType.STRING, topLevel && queryText != null, topLevel) != Window.OK) {
      return null;
    }
    // The node is built from the chosen name and value, and its type is then overwritten with the
    // type chosen in the dialog.
    FieldNode field = app.utils.docsview.DocumentOperations.toNode(object, dialog.getFieldName(),
        dialog.getValue());
    field.setFieldType(dialog.getFieldType());
    // The new field goes after the existing children (index = child count) with no intermediate
    // objects; the dialog's scope and the query text decide which documents get it, confirmed
    // through confirmer.
    boolean started = context.operations().addField(context.connection(), context.database(), context.collection(),
        context.listener(), object, List.of(), object.getChildren().size(), field, dialog.getOptions(), queryText,
        confirmer(context.shell()), java.util.Optional.empty());
    return started ? dialog.getFieldName() : null;
  }

  /** Adds an element at the end of an array; true when the update started. */
  static boolean addElement(EditContext context, ArrayField array) {
    ValueEditDialog dialog = new ValueEditDialog(context.shell(), context.formatter());
    // The path shown is the array path plus the next index, so an array of three elements shows
    // 'tags.3' for an array named tags.
    if (dialog.open(array, array.getPath() + "." + array.getChildList().size(), "", FieldType.STRING, false, false)
        != Window.OK) {
      return false;
    }
    // Elements get an empty name; their place is the index passed below.
    FieldNode element = app.utils.docsview.DocumentOperations.toNode(array, "", dialog.getValue());
    element.setFieldType(dialog.getFieldType());
    // This call always passes SELECTION with a null query and a null confirmer.
    return context.operations().addField(context.connection(), context.database(), context.collection(),
        context.listener(), array, List.of(), array.getChildList().size(), element, UpdateScope.SELECTION, null,
        null, java.util.Optional.empty());
  }

  /** Removes an element from an array after confirmation; true when the update started. */
  static boolean removeElement(EditContext context, ArrayField array, FieldNode element) {
    if (!MessageDialog.openConfirm(context.shell(), "Remove Element",
        "Remove element " + element.getName() + " from '" + array.getPath() + "'?")) {
      return false;
    }
    return context.operations().removeElement(context.connection(), context.database(), context.collection(),
        context.listener(), array, element);
  }

  /**
   * Removes a field from its document, or from all documents matching the view's filter.
   *
   * @return true when the update started
   */
  static boolean removeField(EditContext context, FieldNode field, RemoveScope scope) {
    String[] buttons = {"This Document", "All Matching Documents", IDialogConstants.CANCEL_LABEL};
    // When the view has no filter, or a blank one, the question shows {} instead.
    int choice = Dialogs.open(context.shell(), "Remove Field", "Remove field '" + field.getPath() + "' from:\n\n"
        + "- this document, or\n- all documents matching the query " + (scope.filter() == null || scope.filter()
        .isBlank() ? "{}" : scope.filter()), MessageDialog.QUESTION, buttons, 0);
    // Choice 0 is "This Document" and is sent with a null filter.
    if (choice == 0) {
      return context.operations().removeField(context.connection(), context.database(), context.collection(),
          context.listener(), field, null);
    }
    if (choice == 1) {
      Document filter;
      try {
        // The filter text is parsed only for the all-documents choice; text that cannot be parsed
        // ends in an error dialog and nothing is removed.
        filter = JsonParsing.parseFilter(scope.filter());
      } catch (JsonParseException2 e) {
        Dialogs.showError(context.shell(), "Remove Field", "The query is not valid JSON", e);
        return false;
      }
      return context.operations().removeField(context.connection(), context.database(), context.collection(),
          context.listener(), field, filter);
    }
    // Cancel, or any other result such as closing the dialog, removes nothing.
    return false;
  }
}
