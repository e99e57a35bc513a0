/*
 * Lets a widget ask each valid ancestor that is a RefreshableComposite to redo its layout, walking
 * from the direct parent upward; nothing happens once the widget is disposed.
 */
package app.utils;

import org.eclipse.swt.widgets.Composite;

import t3.utils.widgets.WidgetUtils;

public interface ParentRefreshable {
    Composite getParent();
    boolean isDisposed();

    default void refreshIfNotDisposed() {
        if(isDisposed()) return;

        refreshAncestors();
    }

    default void refreshAncestors() {
        Composite ancestor = getParent();

        while(WidgetUtils.isValid(ancestor)) {
            if(ancestor instanceof final RefreshableComposite refreshableAncestor) {
                refreshableAncestor.refreshLayout();
            }
            ancestor = ancestor.getParent();
        }
    }
}
