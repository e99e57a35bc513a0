/*
 * Sorts index definitions into vector, filter and other groups by their type string and gives each
 * group a display heading.
 */
package app.searchindex;

import app.search.index.model.IndexDefinition;

/** Index field buckets with their display titles. */
enum FieldCategory {
  VECTOR, FILTER, OTHER;

  String getTitle() {
    return switch (this) {
      case VECTOR -> "Vector fields";
      case FILTER -> "Filter fields";
      case OTHER -> "Other fields";
    };
  }

  static FieldCategory of(IndexDefinition field) {
    // String.valueOf turns a null type into "null", which falls through to OTHER.
    return switch (String.valueOf(field.getType())) {
      case "vector", "autoEmbed" -> VECTOR;
      case "filter" -> FILTER;
      default -> OTHER;
    };
  }
}
