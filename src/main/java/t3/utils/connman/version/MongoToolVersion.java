/*
 * Reads a tool's version from text. parseLoose looks anywhere in the text for "version", an
 * optional colon, spaces and an optional r or v before the number, ignoring case. parseStrict
 * requires the whole string to be the number alone. Both keep major, minor and revision, drop any
 * rc or dev suffix, and return null when nothing matches.
 */
package t3.utils.connman.version;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MongoToolVersion extends Version {
  private static final Pattern VERSION_PATTERN = Pattern.compile("version:?\\s*[rv]?(?<major>[0-9]+)\\.(?<minor>[0-9]+)(\\.(?<revision>[0-9]+)(-(?<rc>rc[0-9]+))?)?", Pattern.CASE_INSENSITIVE);
  /**
   * Anchored at both ends, so "100.7.0-dev.3" matches but any surrounding text makes it fail; the
   * suffix is only checked and never kept.
   */
  private static final Pattern STRICT_VERSION_PATTERN = Pattern.compile("^(?<major>[0-9]+)\\.(?<minor>[0-9]+)(\\.(?<revision>[0-9]+)(-(?<rcOrDev>(rc[0-9]+|dev\\.[0-9]+)))?)?$", Pattern.CASE_INSENSITIVE);

  public static MongoToolVersion of(int major, int minor, int patch) {
    return new MongoToolVersion(major, minor, patch);
  }

  public static MongoToolVersion parseLoose(String versionString) {
    return fromMatcher(VERSION_PATTERN.matcher(versionString));
  }

  public static MongoToolVersion parseStrict(String versionString) {
    return fromMatcher(STRICT_VERSION_PATTERN.matcher(versionString));
  }

  private static MongoToolVersion fromMatcher(Matcher matcher) {
    if (matcher == null) {
      return null;
    }

    if (matcher.find()) {
      String revision = matcher.group("revision");
      // A missing revision counts as 0, so "version: 4.2" yields 4.2.0.
      revision = (revision == null) ? "0" : revision;

      return new MongoToolVersion(
          Integer.parseInt(matcher.group("major")),
          Integer.parseInt(matcher.group("minor")),
          Integer.parseInt(revision)
      );
    }

    return null;
  }

  private MongoToolVersion(int major, int minor, int patch) {
    super(major, minor, patch);
  }

  @Override
  public String toString() {
    return String.format("MongoToolVersion(%s)", super.toString());
  }
}
