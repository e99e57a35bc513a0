/*
 * Pairs with a shared AtomicLong: create bumps the counter and keeps the new value, and matches
 * compares the counter with that value.
 */
package t3.eldanex.gui.chatGPT.model;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Marks one AI request with the value its counter had when it was sent; an answer is shown only while the counter
 * still has that value (a newer request or a cleared conversation moves it on).
 */
public final class RequestToken {
    private final long value;

    private RequestToken(long value) {
        this.value = value;
    }

    /** Takes the next value of the counter for a new request. */
    public static RequestToken create(AtomicLong counter) {
        // With the counter at 5, a token gets 6; a second create makes the counter 7, and the
        // first token's matches then returns false.
        return new RequestToken(counter.incrementAndGet());
    }

    /** Whether this is still the latest request of the counter. */
    public boolean matches(AtomicLong counter) {
        return counter.get() == value;
    }
}
