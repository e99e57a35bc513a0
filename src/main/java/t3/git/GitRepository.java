/*
 * Wraps a repository folder that is made absolute once, at construction, so a relative path
 * resolves against the working directory of that moment. Equality and hash use only that path,
 * which lets GitService skip duplicates with contains; getName and toString give the folder's last
 * name segment.
 */
package t3.git;

import java.io.File;
import java.util.Objects;

/**
 * A local Git repository whose files hold shared resources (connections).
 */
public final class GitRepository {

    private final File directory;

    public GitRepository(File directory) {
        this.directory = directory.getAbsoluteFile();
    }

    public File getDirectory() {
        return directory;
    }

    public String getName() {
        return directory.getName();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GitRepository other && Objects.equals(directory, other.directory);
    }

    @Override
    public int hashCode() {
        return directory.hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }
}
