/*
 * Holds a name and a type in public final fields, so a definition never changes after it is built.
 */
package app.utils.docsview;

import app.utils.document.FieldType;

/**
 * One element of a schema: a field name and its type (null when unknown).
 */
public class ElementDefinition {

  public final String name;
  public final FieldType type;

  public ElementDefinition(String name, FieldType type) {
    this.name = name;
    this.type = type;
  }
}
