/*
 * Drag source for the comparison tab that fills in the drag data as soon as a drag begins, using
 * the property name and supplier given to DragDataSource.
 */
package app.compare.ui;

import java.util.function.Supplier;

import org.eclipse.swt.dnd.DragSourceEvent;

import app.utils.DragDataSource;

class ComparisonDragSource extends DragDataSource {

    ComparisonDragSource(final ComparisonTabView view, final String prop, final Supplier supplier) {
        super(prop, supplier);
        this.tab = view;
    }

    final ComparisonTabView tab;

    @Override
    public void dragStart (final DragSourceEvent event) {
        super.dragStart(event);
        // Called right after super.dragStart so the data is set at drag start instead of waiting
        // for SWT to request it.
        dragSetData(event);
    }
}
