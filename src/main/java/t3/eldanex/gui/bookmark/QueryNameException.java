/*
 * A checked exception that carries the message explaining why a query name was refused.
 */
package t3.eldanex.gui.bookmark;

/**
 * Thrown when the name given to a new query cannot be used (for example because it is too long).
 */
class QueryNameException extends Exception {

    QueryNameException(String message) {
        super(message);
    }
}
