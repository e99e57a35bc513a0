/*
 * An empty class that can't be instantiated; its only use is to be located as a class.
 */
package t3.common.core;

/**
 * Marks the application's own jar: the manifest is read from the jar that holds this class.
 */
public final class ApplicationMarker {
    private ApplicationMarker() {
    }
}
