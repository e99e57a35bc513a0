/*
 * Builds the three shell sources and converts them to and from the prefixed text the settings
 * store; each source's toString begins with one of the prefixes here, and parse dispatches on that
 * prefix to rebuild an equal source. It also picks the default and checks a source for an existing
 * or legacy executable.
 */
package t3.utils.shells;

import t3.utils.shell.ShellKind;

/**
 * Makes and reads back the shell sources: bundled shells, the shell on the PATH, and custom
 * executables. A source is stored in the settings in its toString form.
 */
public final class ShellSources {

    static final String BUNDLED_PREFIX = "bundled:";
    static final String PATH_PREFIX = "path:";
    static final String CUSTOM_PREFIX = "custom:";

    private ShellSources() {
    }

    public static BundledShell bundled(ShellKind kind) {
        return new BundledShell(kind);
    }

    public static PathShell onPath() {
        return PathShell.INSTANCE;
    }

    public static CustomShellSource custom(String path) {
        return new CustomShellSource(path);
    }

    /** True when this installation comes with its bundled shells. */
    public static boolean isBundledShellAvailable() {
        return bundled(ShellKind.DEFAULT).isAvailable();
    }

    /**
     * The shell used when none is configured: the bundled mongosh when installed, else the PATH.
     */
    public static ShellSource defaultSource() {
        return isBundledShellAvailable() ? bundled(ShellKind.DEFAULT) : onPath();
    }

    /**
     * Reads a source stored in its toString form; null for null, blank or unknown text.
     */
    public static ShellSource parse(String stored) {
        if (stored == null || stored.isBlank()) {
            return null;
        }
        if (stored.startsWith(BUNDLED_PREFIX)) {
            // The text after the prefix may be the kind's enum name, as toString writes it, or its
            // user string; an unmatched kind yields null rather than a default.
            String kind = stored.substring(BUNDLED_PREFIX.length());
            for (ShellKind k : ShellKind.values()) {
                if (k.name().equals(kind) || k.getUserString().equals(kind)) {
                    return bundled(k);
                }
            }
            return null;
        }
        if (stored.startsWith(PATH_PREFIX)) {
            // Any text after 'path:' is ignored, since the PATH source has no settings.
            return onPath();
        }
        if (stored.startsWith(CUSTOM_PREFIX)) {
            return custom(stored.substring(CUSTOM_PREFIX.length()));
        }
        return null;
    }

    /**
     * True when the source's executable exists: the bundled shell is installed, a shell is on the
     * PATH, or the custom file is executable.
     */
    public static boolean isUsable(ShellSource source) {
        if (source instanceof BundledShell bundled) {
            return bundled.isAvailable();
        }
        if (source instanceof PathShell path) {
            return path.isAvailable();
        }
        // Reached only for sources other than bundled and PATH ones; a null source ends here
        // because instanceof is false for null.
        if (source == null || source.getPath() == null || source.getPath().isBlank()) {
            return false;
        }
        java.nio.file.Path file = java.nio.file.Path.of(source.getPath());
        return java.nio.file.Files.isRegularFile(file) && java.nio.file.Files.isExecutable(file);
    }

    /** True for sources that run a legacy mongo shell (by kind or by executable name). */
    public static boolean isLegacy(ShellSource source) {
        if (source instanceof BundledShell bundled) {
            return bundled.isLegacyShell();
        }
        String path = source == null ? "" : source.getPath();
        // Only the file name counts: '/opt/bin/mongo' is legacy, '/opt/bin/mongosh' is not, and an
        // empty path is read as 'mongosh'. A PATH source is legacy whenever 'mongo' is found
        // there, because its getPath prefers it.
        String name = java.nio.file.Path.of(path.isEmpty() ? "mongosh" : path).getFileName().toString();
        return name.equals("mongo") || name.equals("mongo.exe");
    }
}
