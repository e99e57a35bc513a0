/*
 * Lifecycle states of a search index as reported by the server, each with a display label, plus a
 * tolerant parser for the status string.
 */
package app.search.index;

import java.util.Locale;

public enum SearchIndexStatus {
  PENDING("Pending"),
  BUILDING("Building"),
  READY("Ready"),
  STALE("Stale"),
  FAILED("Failed"),
  DELETING("Deleting"),
  DOES_NOT_EXIST("Does not exist"),
  UNKNOWN("Unknown");

  private final String displayName;

  SearchIndexStatus(String displayName) {
    this.displayName = displayName;
  }

  public static SearchIndexStatus fromServerValue(String value) {
    if (value == null) {
      return UNKNOWN;
    }
    try {
      // Trims and upper-cases with the root locale, so " building " maps to BUILDING; null or
      // unmatched text gives UNKNOWN.
      return valueOf(value.trim().toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException ignored) {
      return UNKNOWN;
    }
  }

  public String getDisplayName() {
    return displayName;
  }
}
