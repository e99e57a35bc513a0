package t3.utils.connman.version;

import java.util.Comparator;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a version string as specified in semantic versioning (major.minor.patch)
 */
public final class PlainVersion extends Version {
  private static final Pattern VERSION_PATTERN = Pattern.compile("^(\\d+)\\.(\\d+)(\\.(\\d+))?$");
  /**
   * Ignores patch, so 5.0.3 and 5.0.0 compare as equal under this order.
   */
  public static final Comparator<Version> MAJOR_MINOR_ORDER = Comparator.comparingInt(Version::getMajor)
          .thenComparingInt(Version::getMinor);

  public static PlainVersion ofMajorMinor(int major, int minor) {
    return new PlainVersion(major, minor, 0);
  }

  public static PlainVersion of(int major, int minor, int patch) {
    return new PlainVersion(major, minor, patch);
  }

  private PlainVersion(int major, int minor, int revision) {
    super(major, minor, revision);
  }

  /**
   * Parse a version string
   * returns <code>Optional.empty()</code> when <code>versionString</code> is not a valid version string
   */
  public static Optional<PlainVersion> fromString(final String versionString) {
    // Digit runs too large for an int make parseInt throw. That, and a null string, end in the
    // empty result.
    try {
      final Matcher matcher = VERSION_PATTERN.matcher(versionString);
      if (matcher.matches()) {
        return Optional.of(PlainVersion.of(
                Integer.parseInt(matcher.group(1)),
                Integer.parseInt(matcher.group(2)),
                Integer.parseInt(Optional.ofNullable(matcher.group(4)).orElse("0")))
        );
      }
    } catch (Exception e) {
      // Return empty optional as a version cannot be parsed
    }
    return Optional.empty();
  }

  /**
   * Return major.minor string (e.g. "5.0")
   */
  @Override
  public String toString() {
    return toMajorMinorString();
  }

  /**
   * The full version, major.minor.patch.
   */
  public String getVersionString() {
    return toFullString();
  }

  /**
   * The full version, major.minor.patch (same as {@link #getVersionString()}).
   */
  public String getVersion() {
    return toFullString();
  }

  /**
   * Major and Minor version number are identical
   */
  public boolean isSameMajorMinor(PlainVersion that) {
    if (this == that) return true;
    if (that == null) return false;
    return MAJOR_MINOR_ORDER.compare(this, that) == 0;
  }

  /**
   * Major and Minor version number are less than <code>that</code>
   */
  public boolean isOlderThan(PlainVersion that) {
    // Patch is ignored, so 5.0.0 is not older than 5.0.9.
    return MAJOR_MINOR_ORDER.compare(this, that) < 0;
  }

  /**
   * Uses the full comparison including patch, unlike isOlderThan.
   */
  public boolean isNotAtLeast(PlainVersion that) {
    return !isAtLeast(that);
  }


}
