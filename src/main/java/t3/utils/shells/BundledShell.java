/*
 * Locates a bundled shell executable from the application's mongosh path and the kind's user
 * string; equality and the stored settings form depend only on the kind.
 */
package t3.utils.shells;

import java.nio.file.Files;
import java.nio.file.Path;

import app.utils.AppDirectories;
import app.utils.Platform;
import t3.utils.shell.ShellKind;

/**
 * A shell bundled with the application: mongosh, or the legacy mongo shell, installed below the
 * application's third-party folder.
 */
public final class BundledShell implements ShellSource {

    private final ShellKind kind;

    BundledShell(ShellKind kind) {
        // A null kind becomes the default, so kind is never null in the other methods.
        this.kind = kind == null ? ShellKind.DEFAULT : kind;
    }

    public ShellKind getKind() {
        return kind;
    }

    /** True for the legacy mongo shell. */
    public boolean isLegacyShell() {
        return kind == ShellKind.V50;
    }

    /** The executable's path: home/third-party/(version)/mongosh/(kind)/(executable). */
    @Override
    public String getPath() {
        Path mongosh = AppDirectories.getMongoshPath();
        String executable = kind.getUserString() + (Platform.isWindows() ? ".exe" : "");
        // getMongoshPath ends in <DEFAULT kind>/<executable>; the other kind lives beside it
        return mongosh.getParent().getParent().resolve(kind.getUserString()).resolve(executable).toString();
    }

    /** True when the executable is installed. */
    public boolean isAvailable() {
        // Any runtime failure while building the path, such as a missing parent directory, counts
        // as not installed instead of propagating.
        try {
            return Files.isExecutable(Path.of(getPath()));
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BundledShell other && other.kind == kind;
    }

    @Override
    public int hashCode() {
        return kind.hashCode();
    }

    /** The form stored in the settings. */
    @Override
    public String toString() {
        // The enum name is written here; ShellSources.parse also accepts the user string when
        // reading it back.
        return ShellSources.BUNDLED_PREFIX + kind.name();
    }
}
