/*
 * Takes the picked item, or the typed text when nothing is picked (index -1), applies it as the
 * page size and reloads from the current offset with the new size.
 */
package t3.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Applies a page size picked from the page size combo and shows the current offset with it.
 */
class PageSizeSelectionListener extends SelectionAdapter {

  private final DocumentsViewHost host;

  PageSizeSelectionListener(DocumentsViewHost host) {
    this.host = host;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    int index = host.pageSizeCombo.getSelectionIndex();
    String text = index >= 0 ? host.pageSizeCombo.getItem(index) : host.pageSizeCombo.getText();
    try {
      int size = Integer.parseInt(text.trim());
      // A zero or negative size is ignored and its text is left as typed; only text that cannot be
      // parsed is reset to the size in use.
      if (size > 0) {
        host.setPageSize(size);
        host.goToPage(host.pageOffset, size);
      }
    } catch (NumberFormatException ignored) {
      host.setPageSizeText(host.pageSize);
    }
  }
}
