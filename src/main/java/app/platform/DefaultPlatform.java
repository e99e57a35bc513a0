/*
 * Answers user, directory, operating-system and clock queries from the system properties that
 * Commons Lang SystemUtils exposes, and from the current instant.
 */
package app.platform;

import java.io.File;
import java.time.Instant;
import java.util.Date;

import org.apache.commons.lang3.SystemUtils;

public class DefaultPlatform implements Platform {
    @Override
    public String getUserName() {
        return SystemUtils.USER_NAME;
    }

    @Override
    public File getTempDir() {
        // getAbsoluteFile resolves a relative property value against the working directory; it
        // does not check that the directory exists.
        return new File(SystemUtils.JAVA_IO_TMPDIR).getAbsoluteFile();
    }

    @Override
    public File getHomeDir() {
        return new File(SystemUtils.USER_HOME).getAbsoluteFile();
    }

    @Override
    public boolean isWindows() {
        return SystemUtils.IS_OS_WINDOWS;
    }

    @Override
    public boolean isMac() {
        return SystemUtils.IS_OS_MAC_OSX;
    }

    @Override
    public boolean isLinux() {
        return SystemUtils.IS_OS_LINUX;
    }

    @Override
    public OperatingSystem currentOs() {
        // Mac is checked first, then Windows, then Linux; an OS whose flag is not set for any of
        // them gives Unknown.
        if (isMac()) {
            return OperatingSystem.Mac;
        } else if (isWindows()) {
            return OperatingSystem.Windows;
        } else if (isLinux()) {
            return OperatingSystem.Linux;
        }
        return OperatingSystem.Unknown;
    }

    @Override
    public Date currentTime() {
        return Date.from(Instant.now());
    }
}
