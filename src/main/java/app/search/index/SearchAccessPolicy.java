/*
 * Static checks that decide whether search index features apply. A database counts as a user
 * database unless it is admin, local or config. Searching also needs the connection to report at
 * least a fixed minimum server version.
 */
package app.search.index;

import java.util.Set;

import app.utils.connman.Connection;
import t3.utils.connman.version.MongoServerVersion;

public final class SearchAccessPolicy {

  private static final MongoServerVersion SEARCH_MIN_VERSION = MongoServerVersion.of(6, 0, 11);
  private static final Set<String> RESERVED_DATABASE_NAMES = Set.of("admin", "local", "config");

  private SearchAccessPolicy() {
  }

  public static Boolean isNotRestricted(boolean restricted, Boolean isPrivilegedUser) {
    // A null privilege flag counts as not privileged, so (false, null) gives true and (false,
    // TRUE) gives false.
    return !restricted && !Boolean.TRUE.equals(isPrivilegedUser);
  }

  public static boolean isUserDatabase(String databaseName) {
    return !RESERVED_DATABASE_NAMES.contains(databaseName);
  }

  public static Boolean hasSearchPrivilege(Connection connection) {
    return connection.isVersionAtLeast(SEARCH_MIN_VERSION);
  }

  public static Boolean canSearchDatabase(Connection connection, String databaseName) {
    return isUserDatabase(databaseName) && hasSearchPrivilege(connection);
  }
}
