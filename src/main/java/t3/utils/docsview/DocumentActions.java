/*
 * The signatures fix only the arguments, and implementations decide what each action does. The
 * show methods take a persist flag and return a boolean, copySelection takes a CopyMode, and
 * updateDocuments, editFieldValue and toggleFilter each take a single flag. openJsonEditor takes a
 * function that works out the caret position.
 */
package t3.utils.docsview;

import java.util.function.Function;

import app.utils.docsview.CopyMode;

/**
 * The document actions of a documents view, started from menus, toolbars and shortcuts.
 */
public interface DocumentActions {

  boolean showTreeView(boolean persist);

  boolean showTableView(boolean persist);

  boolean showJsonView(boolean persist);

  void copySelection(CopyMode mode);

  void copyDocuments();

  void pasteDocuments();

  void openInsertDialog();

  void refreshSelectedDocument();

  void deleteDocuments();

  void editValue();

  void followReference();

  void updateDocuments(boolean preselectSearch);

  void editFieldValue(boolean emptyValue);

  void toggleFilter(boolean show);

  void renameSelectedField();

  void addFieldToSelection();

  void addArrayElement();

  void removeSelectedField();

  void editSelected();

  void editColumnValue();

  void addTableColumn();

  void viewDocumentJson();

  void editDocumentJson();

  /**
   * Loads the selected document and opens it in the JSON editor.
   *
   * @param caretPosition computes the editor's initial caret position from an EditorRequest
   */
  void openJsonEditor(Function caretPosition);
}
