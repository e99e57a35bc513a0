/*
 * Wraps a user-chosen executable path, compared by that path and stored as 'custom:' followed by
 * it.
 */
package t3.utils.shells;

import java.util.Objects;

/**
 * A shell executable chosen by the user.
 */
public final class CustomShellSource implements ShellSource {

    private final String path;

    CustomShellSource(String path) {
        // Null becomes the empty string, so equals and hashCode never see null.
        this.path = path == null ? "" : path;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomShellSource other && other.path.equals(path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path);
    }

    @Override
    public String toString() {
        return ShellSources.CUSTOM_PREFIX + path;
    }
}
