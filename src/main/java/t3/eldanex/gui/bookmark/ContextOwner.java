/*
 * Supplies tree images by asking the owning BookmarkBrowser for the status image of each element,
 * cast to ResourceItem.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.swt.graphics.Image;

import app.explorer.tree.ResourceItem;

class ContextOwner extends ShellDisposeCheck
{
    final BookmarkBrowser browser;

    ContextOwner(BookmarkBrowser browser)
    {
        super();
        this.browser = browser;
    }

    @Override
    public Image getImage(Object element)
    {
        return this.browser.getStatusImage((ResourceItem) element);
    }
}
