package t3.eldanex.mongodb.querybuilder;

/**
 * An entry of the query builder's projection that can be dragged to another position.
 */
interface DragSource {

    /** The entry's widget, outlined while it is dragged. */
    org.eclipse.swt.widgets.Control getControl();
}
