/*
 * Identifies a capture request by a nanoTime reading taken at construction, or by a value supplied
 * through of. Equality and hashing use only that number, so two ids with the same reading are
 * equal.
 */
package t3.capture;

import java.util.Objects;

public class RequestId {
    private final long nanos;

    public RequestId() {
        nanos = System.nanoTime();
    }

    private RequestId(long nanos) {
        this.nanos = nanos;
    }

    public static RequestId of(long time) {
        return new RequestId(time);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RequestId requestId = (RequestId) o;
        return nanos == requestId.nanos;
    }

    @Override
    public int hashCode() {
        return Objects.hash(nanos);
    }

    public long getNanos() {
        return nanos;
    }
}
