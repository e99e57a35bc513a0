/*
 * Selection listener that hides the BookmarkBrowser's preview whenever the widget it is attached
 * to reports a selection.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class HoverCanvas extends SelectionAdapter
{
    final BookmarkBrowser browser;

    HoverCanvas(final BookmarkBrowser browser)
    {
        super();
        this.browser = browser;
    }

    @Override
    public void widgetSelected(SelectionEvent e)
    {
    	browser.hidePreview();
    }
}
