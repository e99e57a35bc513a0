/*
 * User, directory, OS and clock queries, replaceable through ServiceLocator.
 */
package app.platform;

import java.io.File;
import java.util.Date;

public interface Platform {
    String getUserName();

    File getTempDir();

    File getHomeDir();

    boolean isWindows();

    boolean isMac();

    boolean isLinux();

    OperatingSystem currentOs();

    Date currentTime();
}
