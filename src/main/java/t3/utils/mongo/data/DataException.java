package t3.utils.mongo.data;

/**
 * A failure while reading documents from a data source (database, file or list).
 */
public class DataException extends Exception {

    public DataException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
