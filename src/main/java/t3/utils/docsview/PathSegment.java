/*
 * Immutable pair of a field name and a type that may be absent; a null type reads as an empty
 * Optional, and toString prints only the name.
 */
package t3.utils.docsview;

import java.util.Optional;

import app.utils.document.FieldType;

/**
 * One step of a field path: a field name and, when known, the type of the field there.
 */
public class PathSegment {

  private final String name;
  private final FieldType type;

  public PathSegment(String name, FieldType type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public Optional<FieldType> getType() {
    return Optional.ofNullable(type);
  }

  @Override
  public String toString() {
    return name;
  }
}
