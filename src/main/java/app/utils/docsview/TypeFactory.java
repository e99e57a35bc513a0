/*
 * Builds TypeDefinition.Schema values without changing existing ones: withRoot starts an empty
 * schema and withElement returns a copy with one element appended.
 */
package app.utils.docsview;

import java.util.ArrayList;
import java.util.List;

import app.utils.document.FieldType;

/**
 * Builds type schemas.
 */
final class TypeFactory {

  private TypeFactory() {
  }

  /** A schema with the root type and no elements. */
  static TypeDefinition.Schema withRoot(FieldType rootType) {
    return new TypeDefinition.Schema(rootType, List.of());
  }

  /** The schema with one more element at the end. */
  static TypeDefinition.Schema withElement(TypeDefinition.Schema schema, String name, FieldType type) {
    // Copies into a mutable list because the schema's own list is unmodifiable; the schema passed
    // in stays as it was.
    List<ElementDefinition> elements = new ArrayList<>(schema.getElements());
    elements.add(new ElementDefinition(name, type));
    return new TypeDefinition.Schema(schema.getRootType(), elements);
  }
}
