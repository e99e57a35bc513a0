/*
 * Names three widget kinds, each tied to one WidgetFactory2 constant that create delegates to.
 * HEADER_TOOLBAR gives the FLAT | RIGHT toolbar, TOOLBAR the plain flat one, and COMBO the
 * read-only combo.
 */
package t3.utils.swt;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The kinds of widget the import tabs create in their standard look.
 */
public enum WidgetKind {
    HEADER_TOOLBAR(WidgetFactory2.HEADER),
    TOOLBAR(WidgetFactory2.FLAT_TOOLBAR),
    COMBO(WidgetFactory2.comboFactory);

    private final WidgetFactory2<? extends Control> factory;

    WidgetKind(WidgetFactory2<? extends Control> factory) {
        this.factory = factory;
    }

    public Control create(Composite parent) {
        return factory.create(parent);
    }
}
