/*
 * Searches the PATH each time it is asked, preferring 'mongo' over 'mongosh'; one shared instance
 * stands for this source, and all PathShell objects are equal since the source holds no state.
 */
package t3.utils.shells;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import app.utils.Platform;

/**
 * The shell found on the PATH environment variable: the legacy 'mongo' executable when there is
 * one, else 'mongosh'.
 */
public final class PathShell implements ShellSource {

    static final PathShell INSTANCE = new PathShell();

    private PathShell() {
    }

    /**
     * The full path of 'mongo' or else 'mongosh' on the PATH; the bare name 'mongosh' when neither
     * is found (starting it then fails with the system's message).
     */
    @Override
    public String getPath() {
        String found = find("mongo");
        if (found == null) {
            found = find("mongosh");
        }
        return found != null ? found : "mongosh";
    }

    /** True when 'mongo' or 'mongosh' is on the PATH. */
    public boolean isAvailable() {
        return find("mongo") != null || find("mongosh") != null;
    }

    /**
     * Scans the PATH entries in order and returns the first regular, executable file; on Windows
     * each directory is tried with .exe, then .cmd, then .bat before moving on. Null when PATH is
     * unset or nothing matches.
     */
    static String find(String command) {
        String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        String[] names = Platform.isWindows() ? new String[]{command + ".exe", command + ".cmd", command + ".bat"}
                : new String[]{command};
        for (String dir : path.split(File.pathSeparator)) {
            // Empty entries, as from a doubled separator, are skipped instead of being resolved
            // against the working directory.
            if (dir.isBlank()) {
                continue;
            }
            for (String name : names) {
                Path candidate = Path.of(dir, name);
                if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) {
                    return candidate.toString();
                }
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PathShell;
    }

    @Override
    public int hashCode() {
        return PathShell.class.hashCode();
    }

    @Override
    public String toString() {
        return ShellSources.PATH_PREFIX;
    }
}
