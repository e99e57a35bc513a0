/*
 * Detects the host operating system once at class load and exposes it as an enum constant, with
 * static checks built on that constant. Release checks go through getVersion, which parses the
 * macOS version string only on a Mac, so every macOS release test returns false elsewhere. The
 * architecture, Wayland and info-text helpers read system properties or the environment again on
 * each call.
 */
package app.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.pmw.tinylog.Logger;

import t3.utils.os.OsVersion;

/**
 * The operating system the program runs on, with static checks for OS, release and CPU
 * architecture. (app.platform.Platform is the replaceable host service, not this.)
 */
public enum Platform {
    WINDOWS,
    MAC,
    LINUX,
    OTHER;

    /**
     * Computed once during class initialization, so every check sees the same value for the life
     * of the JVM.
     */
    private static final Platform CURRENT = detect();

    private static Platform detect() {
        // The first matching SystemUtils flag wins; an unrecognised OS falls through to OTHER, for
        // which isWindows, isMac and isLinux all return false.
        if (SystemUtils.IS_OS_MAC_OSX) {
            return MAC;
        } else if (SystemUtils.IS_OS_WINDOWS) {
            return WINDOWS;
        } else if (SystemUtils.IS_OS_LINUX) {
            return LINUX;
        }
        return OTHER;
    }

    /**
     * The platform of the running JVM.
     */
    public static Platform get() {
        return CURRENT;
    }

    /**
     * The macOS release of this platform when it is the current Mac, otherwise UNKNOWN.
     */
    public OsVersion getVersion() {
        // Both conditions are needed: MAC.getVersion() called on a Windows JVM still yields
        // UNKNOWN, because the version string there belongs to another OS.
        return this == MAC && CURRENT == MAC ? OsVersion.ofMacVersion(SystemUtils.OS_VERSION) : OsVersion.UNKNOWN;
    }

    public static boolean isWindows() {
        return CURRENT == WINDOWS;
    }

    public static boolean isMac() {
        return CURRENT == MAC;
    }

    public static boolean isLinux() {
        return CURRENT == LINUX;
    }

    /**
     * True on 64-bit ARM CPUs (Apple silicon, Windows on ARM, Linux aarch64).
     */
    public static boolean isAarch64() {
        // A null os.arch becomes the empty string, which matches neither name, so the check
        // returns false.
        final String arch = java.util.Objects.toString(SystemUtils.OS_ARCH, "").toLowerCase(Locale.ROOT);
        return arch.equals("aarch64") || arch.equals("arm64");
    }

    /**
     * macOS 10.15 (Catalina) or an older 10.x release.
     */
    public static boolean isMacCatalinaOrEarlier() {
        if (!isMac()) {
            return false;
        }
        // Index 0 must be 10 and index 1 at most 15, so a release whose first parsed part is 11 or
        // more is excluded.
        final int[] version = OsVersion.parse(SystemUtils.OS_VERSION);
        return version[0] == 10 && version[1] <= 15;
    }

    public static boolean isMacOsMonterey() {
        // On a non-Mac JVM getVersion returns UNKNOWN, so this check and the two after it are
        // false there.
        return get().getVersion() == OsVersion.MONTEREY;
    }

    public static boolean isMacOsVentura() {
        return get().getVersion() == OsVersion.VENTURA;
    }

    public static boolean isMacOsSonoma() {
        return get().getVersion() == OsVersion.SONOMA;
    }

    /**
     * An Ubuntu desktop session running on Wayland (XDG_SESSION_TYPE=wayland).
     */
    public static boolean isUbuntuWayland() {
        // Requires both Linux and a wayland session type; a missing XDG_SESSION_TYPE is null and
        // fails the equalsIgnoreCase test.
        if (!isLinux() || !"wayland".equalsIgnoreCase(System.getenv("XDG_SESSION_TYPE"))) {
            return false;
        }
        // containsIgnoreCase returns false for a null variable, so a missing desktop name falls
        // through to the os-release file.
        if (StringUtils.containsIgnoreCase(System.getenv("XDG_CURRENT_DESKTOP"), "ubuntu")) {
            return true;
        }
        try {
            final Path osRelease = Path.of("/etc/os-release");
            // Any line equal to ID=ubuntu after trimming, ignoring case, counts; an unreadable
            // file yields false without being read.
            return Files.isReadable(osRelease) && Files.readAllLines(osRelease, StandardCharsets.UTF_8).stream()
                    .anyMatch(line -> line.trim().equalsIgnoreCase("ID=ubuntu"));
        } catch (IOException e) {
            // A read failure is logged at debug level and treated as not Ubuntu instead of being
            // propagated.
            Logger.debug(e, "Could not read /etc/os-release");
            return false;
        }
    }

    /**
     * Name, version and architecture of the OS, e.g. "Linux 6.1.0 (amd64)".
     */
    public static String getOSInfoText() {
        // Concatenates the raw properties; a missing property appears as the text null.
        return SystemUtils.OS_NAME + " " + SystemUtils.OS_VERSION + " (" + SystemUtils.OS_ARCH + ")";
    }
}
