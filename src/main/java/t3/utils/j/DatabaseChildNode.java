package t3.utils.j;

/**
 * A tree node that sits directly under a database node: a collection, view, GridFS bucket or
 * similar, found by its name.
 */
public interface DatabaseChildNode {

    /** The name of the collection, view or bucket. */
    String getName();
}
