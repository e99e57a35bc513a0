/*
 * Hands out a fresh Progress.Builder on each call and holds no state.
 */
package t3.utils.progress;

/**
 * Creates the {@link Progress} entries of background tasks.
 */
public class ProgressFactory {

    public Progress.Builder builder() {
        return new Progress.Builder();
    }
}
