package t3.utils.connman.version;

import org.pmw.tinylog.Logger;

public class MongoServerVersion extends Version {

  public static final MongoServerVersion VERSION_5_0 = new MongoServerVersion(5, 0, 0);

  /** Assumed when a server's version text can't be read. */
  public static final MongoServerVersion FALLBACK_VERSION = new MongoServerVersion(4, 4, 0);

  public static MongoServerVersion of(int major, int minor) {
    return new MongoServerVersion(major, minor, 0);
  }

  public static MongoServerVersion of(int major, int minor, int patch) {
    return new MongoServerVersion(major, minor, patch);
  }

  /**
   * Parse version string and return new instance of <code>MongoServerVersion</code>. When parsing fails return <code>fallback</code> instead.
   * @param versionString String to parse the the version
   * @param fallback Retuned instance in case the version string can't get parsed
   * @return instance of MongoServerVersion of parsed string or <code>fallback</code> if parsing fails
   */
  public static MongoServerVersion parseOrFallback(String versionString, MongoServerVersion fallback) {
    // Any exception, including one from a null string or a non-numeric major or minor, logs a
    // warning and returns fallback, which may itself be null.
    try {
      return parse(versionString);
    } catch (Exception ex) {
      Logger.warn("Unable to parse server version " + versionString + " fallback to " + fallback);
    }
    return fallback;
  }

  private static MongoServerVersion parse(String versionString) {
    String[] version = versionString.split("\\.");

    // Each part is trimmed, so " 6 . 0" parses as 6.0.0. Parts beyond the third are ignored.
    int major = Integer.parseInt(version[0].trim());
    int minor = (version.length >= 2) ? Integer.parseInt(version[1].trim()) : 0;
    // Only the revision tolerates a suffix, so "7.0.2-rc1" gives 7.0.2.
    int revision = (version.length >= 3) ? parseRevision(version[2].trim()) : 0;

    return new MongoServerVersion(major, minor, revision);
  }

  private MongoServerVersion(int major, int minor, int patch) {
    super(major, minor, patch);
  }

  /**
   * Returns 0 instead of throwing when the revision is unparsable, so "6.0.x" still parses as
   * 6.0.0.
   */
  private static int parseRevision(String versionString) {
    int revision = 0;
    String revisionString = versionString;
    if (versionString.contains("-")) {
        revisionString = versionString.substring(0, versionString.indexOf("-"));
    }
    try {
        revision = Integer.parseInt(revisionString.trim());
    } catch (NumberFormatException ex) {
        // when the revision is not parsable, a revision of 0 is returned
        Logger.warn(ex, "Invalid revision: " + versionString);
    }
    return revision;
}

  @Override
  public String toString() {
    return String.format("MongoServerVersion(%s)", super.toString());
  }

}
