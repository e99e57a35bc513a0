/*
 * Callback interface the tree, table and JSON views use to reach their owner. The views report
 * view and selection changes and delegate every document action, while the owner answers
 * isReadOnly and isModifiable to decide what is enabled.
 */
package app.utils.docsview;

import java.util.function.Function;

/**
 * The owner of a documents view (tree, table and JSON stacked): it hears view changes and runs
 * the document actions the views offer by keyboard and menu.
 */
public interface ResultsUpdateListener {

  /** Another of the three views came on top. */
  void onViewChanged();

  /** The selection or view changed, so enabled actions must be recomputed. */
  void updateActions();

  /** The selection of a view changed. */
  default void onSelectionChanged() {
    // Implementations that only override updateActions still react to selection changes through
    // this default.
    updateActions();
  }

  /**
   * Read-only and modifiable are separate questions: a writable owner can still be busy.
   */
  boolean isReadOnly();

  /** True when documents may be changed now (not read-only and not busy). */
  boolean isModifiable();

  void showTreeView();

  void showTableView();

  void showJsonView();

  void viewDocument();

  void insertDocument();

  void copyDocuments();

  void openUpdateDialog(boolean preselectSearch);

  void pasteDocuments();

  void openRemoveDialog(boolean preselectSearch);

  void followReference();

  /** Deletes the selected documents. */
  void removeDocuments();

  /** Deletes the selected document. */
  void removeDocument();

  void selectAll();

  /** Opens the selected document in the JSON editor, placed as the given function says. */
  void editDocument(Function<EditorContext, DocumentEditor> editorFactory);

  /** A double click or Enter on a field: edit it. */
  default void editSelected() {
  }
}
