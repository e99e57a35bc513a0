/*
 * Immutable pair of document fields; getFirst returns the field passed as to, and getSecond
 * returns the field passed as from.
 */
package t3.capture;

public class RequestPair {

    private final app.utils.document.DocumentField to;
    private final app.utils.document.DocumentField from;

    public RequestPair(app.utils.document.DocumentField to, app.utils.document.DocumentField from) {
        this.to = to;
        this.from = from;
    }

    public app.utils.document.DocumentField getFirst() {
        return to;
    }

    public app.utils.document.DocumentField getSecond() {
        return from;
    }
}
