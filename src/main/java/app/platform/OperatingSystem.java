/*
 * Operating systems DefaultPlatform can report, with Unknown for any other.
 */
package app.platform;

public enum OperatingSystem {
    Windows,
    Linux,
    Mac,
    Unknown
}
