/*
 * Supplies the owner column text for bookmark rows. It shows the owner's email, or Me for the
 * current user's own items. It is blank for placeholders, hidden owners, missing emails and
 * non-bookmark rows.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import t3.common.account.AccountDetailsHolder;
import app.explorer.tree.BookmarkItem;

class OwnerLabelProvider extends ColumnLabelProvider {


    final BookmarkBrowser controller;

    OwnerLabelProvider(BookmarkBrowser controller) {
        super();
        this.controller = controller;
    }


    @Override
    public String getText(Object element) {

        if (element instanceof BookmarkItem) {

            BookmarkItem item = (BookmarkItem) element;
            if (item.isPlaceholder()) {
                return "";
            }
            // getOwner() is dereferenced before isOwnerHidden is checked, so every non-placeholder
            // item needs a non-null owner.
            String owner = item.getOwner().getEmail();
            return item.isOwnerHidden() ? "" : owner != null ? owner.equals(AccountDetailsHolder.INSTANCE.getCurrentUserEmail()) ? "Me" : owner
                : "";
        }

        return "";
    }


}
