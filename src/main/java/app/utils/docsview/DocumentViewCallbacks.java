/*
 * Declares the notifications a documents view sends its owner. Apart from the progress flag, the
 * navigation info and the changed field with its name, the methods carry no arguments, so an owner
 * that needs details reads them from the view itself.
 */
package app.utils.docsview;

import app.utils.document.FieldNode;

/**
 * What a documents view tells its owner as it works: loading started and finished, paging, field
 * changes, and the user's actions on its documents (select, expand, copy...).
 */
public interface DocumentViewCallbacks {

    void setLoadingStarted(boolean showProgress);

    void setLoadingFinished(boolean showProgress);

    /** The view moved to another page. */
    void onNavigation(NavigationInfo info);

    /** A field of a shown document was renamed or changed. */
    void onFieldChanged(FieldNode node, String name);

    void onRefresh();

    void onClear();

    void onSort();

    void onFilter();

    void onSelect();

    void onExpand();

    void onCollapse();

    void onCopy();

    void onPaste();

    void onDelete();

    void onOpen();

    void onClose();

    void onFocus();

    void onDispose();
}
