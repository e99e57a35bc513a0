/*
 * When the page size combo loses focus, its text is kept if it parses as an integer of at least 1.
 * Anything else, such as '0', '-5' or 'abc', is overwritten with the host's current pageSize.
 */
package t3.utils.docsview;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

/**
 * When the page size combo loses the focus, text that is no positive number is replaced by the
 * page size in use.
 */
class PageSizeFocusListener extends FocusAdapter {

  private final DocumentsViewHost host;

  PageSizeFocusListener(DocumentsViewHost host) {
    this.host = host;
  }

  @Override
  public void focusLost(FocusEvent e) {
    String text = host.pageSizeCombo.getText().trim();
    try {
      if (Integer.parseInt(text) >= 1) {
        return;
      }
    } catch (NumberFormatException ignored) {
      // replaced below
    }
    host.setPageSizeText(host.pageSize);
  }
}
