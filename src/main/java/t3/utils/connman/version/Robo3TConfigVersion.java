/*
 * Version of a config file, built only through of(major, minor, patch) and ordered like any
 * Version; toString wraps the dotted form in the class name.
 */
package t3.utils.connman.version;

/**
 * Represents the version of a Robo3T config file
 */
public class Robo3TConfigVersion extends Version {
  public static Robo3TConfigVersion of(int major, int minor, int patch) {
    return new Robo3TConfigVersion(major, minor, patch);
  }

  private Robo3TConfigVersion(int major, int minor, int patch) {
    super(major, minor, patch);
  }

  @Override
  public String toString() {
    return String.format("Robo3TConfigVersion(%s)", super.toString());
  }
}
