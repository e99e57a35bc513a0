/*
 * A JsonTextEditor whose context menu comes from two sources. customizeMenu lets the view's host
 * fill the menu when the host is a DocsMenuListener, and the public add methods append the JSON
 * view's own items. Picking a format in the submenu stores it on the view and shows the view's
 * current rows again in that format. The copy item is enabled only when text is selected at the
 * time the menu is built.
 */
package app.utils.docsview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.editor.text.JsonTextEditor;
import t3.utils.export.ExportFormat;
import t3.utils.editor.EditorLanguage;

/**
 * The read-only JSON text editor of the JSON documents view. Its context menu is the documents
 * view's context menu; it adds the JSON view's own items (format choice, copying the text
 * selection, select all) to it.
 */
public class ViewContextMenu extends JsonTextEditor {

  private final JsonDocumentsView view;

  /**
   * @param parent  the JSON view the editor fills
   * @param view    the JSON view whose documents the editor shows
   * @param syntax  the highlighted syntax
   * @param options editor options (read-only, word wrap, ...)
   */
  public ViewContextMenu(JsonDocumentsView parent, JsonDocumentsView view, int style, EditorLanguage syntax, int options) {
    super(parent, style, null, options);
    this.view = view;
  }

  /** The editor's menu is the documents view's context menu. */
  @Override
  protected Menu customizeMenu(Menu menu) {
    // Only a host that is a DocsMenuListener adds items; with any other host the menu is returned
    // as it came in.
    if (view.host instanceof DocsMenuListener menus) {
      menus.fillContextMenu(menu);
    }
    return menu;
  }

  /** Adds the choice of JSON format the view renders in. */
  public void addMenuItems(Menu menu) {
    MenuItem cascade = new MenuItem(menu, SWT.CASCADE);
    cascade.setText("JSON Format");
    Menu formats = new Menu(cascade);
    cascade.setMenu(formats);
    for (ExportFormat format : ExportFormat.values()) {
      // Only formats flagged isJson are offered; all other formats are skipped.
      if (!format.isJson) {
        continue;
      }
      MenuItem item = new MenuItem(formats, SWT.RADIO);
      item.setText(format.value());
      // The radio item of the view's current format starts out selected.
      item.setSelection(view.getFormat() == format);
      item.addListener(SWT.Selection, e -> {
        // SWT also sends Selection to the radio item that loses its selection. getSelection
        // filters that event out, and the format comparison ignores choosing the current format
        // again.
        if (item.getSelection() && view.getFormat() != format) {
          view.setFormat(format);
          // The current rows are copied into a fresh empty container and shown again, so the same
          // documents are rendered in the new format.
          java.util.List rows = view.getRows();
          app.utils.document.DocumentContainer container = app.utils.document.DocumentContainer.empty();
          container.addFields(rows);
          view.showDocuments(container, true);
        }
      });
    }
  }

  /** Adds an item copying the selected text of the JSON view. */
  public void addItem(Menu menu, String label) {
    MenuItem item = new MenuItem(menu, SWT.PUSH);
    item.setText(label);
    // getSelectedRange().y is the selection length, so the item is disabled when nothing is
    // selected; this is evaluated once, when the item is created.
    item.setEnabled(getViewer().getSelectedRange().y > 0);
    item.addListener(SWT.Selection, e -> copySelection());
  }

  /** Adds "Select All" for the JSON text. */
  public void addExtras(Menu menu) {
    new MenuItem(menu, SWT.SEPARATOR);
    MenuItem selectAll = new MenuItem(menu, SWT.PUSH);
    selectAll.setText("Select &All Text");
    selectAll.addListener(SWT.Selection, e -> getTextWidget().selectAll());
  }
}
