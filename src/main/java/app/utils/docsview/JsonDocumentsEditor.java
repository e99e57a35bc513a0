/*
 * JSON text editor for the documents view. It keeps a reference to its owning view and returns the
 * context menu from customizeMenu unchanged.
 */
package app.utils.docsview;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

import t3.utils.editor.EditorLanguage;
import t3.utils.editor.text.JsonTextEditor;

class JsonDocumentsEditor extends JsonTextEditor {
  final JsonDocumentsView view;

  JsonDocumentsEditor(final JsonDocumentsView view, final Composite composite, final int style,
      final EditorLanguage handler, final int option) {
    super(composite, style, handler, option);
    this.view = view;
  }

  @Override
  protected Menu customizeMenu(final Menu menu) {
    return menu;
  }
}
