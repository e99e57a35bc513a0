/*
 * An immutable pair of the model that changed and the element concerned; the kind of change is
 * given by which listener method receives it.
 */
package t3.utils.model;

/**
 * A change of a model: which model and which element was created, updated or deleted.
 */
public class ModelEvent {

    private final Object source;
    private final Object element;

    public ModelEvent(Object source, Object element) {
        this.source = source;
        this.element = element;
    }

    public Object getSource() {
        return source;
    }

    public Object getElement() {
        return element;
    }
}
