package t3.utils.shells;

/**
 * Where the mongo shell that IntelliShell runs comes from: a shell bundled with the application,
 * the one found on the PATH, or a custom executable.
 */
public interface ShellSource {

    /**
     * The path of the executable; for a shell looked up on the PATH its command name.
     */
    String getPath();
}
