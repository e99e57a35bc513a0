/*
 * Turns whatever a selection source delivers (a JFace structured selection, any collection, a
 * single object or null) into one list, then filters that list by type, keeping the order.
 */
package app.eldanex.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Reads the elements of a tree selection by type.
 */
public final class SelectionElements {
    private final List<?> elements;

    private SelectionElements(List<?> elements) {
        this.elements = elements;
    }

    /**
     * Wraps a JFace structured selection, a collection or a single element; null gives an empty
     * selection.
     */
    public static SelectionElements forSelection(Object selection) {
        if (selection instanceof IStructuredSelection structured) {
            return new SelectionElements(structured.toList());
        }
        if (selection instanceof Collection<?> collection) {
            // The collection is copied, so later changes to the caller's collection don't reach
            // this selection.
            return new SelectionElements(new ArrayList<>(collection));
        }
        return new SelectionElements(selection == null ? List.of() : List.of(selection));
    }

    /**
     * The selected elements that are of the given type, in selection order.
     */
    public <T> List<T> ofType(Class<T> type) {
        // For example, if the selection holds [database A, collection B, database C], asking for
        // the database type returns [A, C]. A type that nothing matches gives an empty list, never
        // null.
        final List<T> result = new ArrayList<>();
        for (Object element : elements) {
            if (type.isInstance(element)) {
                result.add(type.cast(element));
            }
        }
        return result;
    }
}
