/*
 * Holds a type definition's schema, an immutable pair of root type and ordered elements.
 * TypeFactory produces new Schema objects instead of changing an existing one.
 */
package app.utils.docsview;

import java.util.List;

import app.utils.document.FieldType;

/**
 * A stored type definition: its schema, a root type and the named elements.
 */
public class TypeDefinition {

  /** The type's schema; replaced, not changed, when the definition is read. */
  public Schema schema = TypeFactory.withRoot(null);

  /**
   * An immutable schema: the root type (may be null) and the elements in order.
   */
  public static final class Schema {
    private final FieldType rootType;
    private final List<ElementDefinition> elements;

    Schema(FieldType rootType, List<ElementDefinition> elements) {
      this.rootType = rootType;
      // List.copyOf gives an unmodifiable copy, so later changes to the caller's list never reach
      // the schema; it also rejects null elements.
      this.elements = List.copyOf(elements);
    }

    public FieldType getRootType() {
      return rootType;
    }

    public List<ElementDefinition> getElements() {
      return elements;
    }
  }
}
