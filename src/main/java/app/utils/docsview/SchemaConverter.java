/*
 * Serializes a TypeDefinition's schema for XStream as an optional rootType node followed by one
 * Element node per element, each holding a name and an optional type. When reading, it rebuilds
 * the schema through TypeFactory node by node. readField returns false for other node names,
 * leaving them to its caller.
 */
package app.utils.docsview;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import app.utils.ElementConverter;
import app.utils.document.FieldType;

public class SchemaConverter implements ElementConverter<TypeDefinition> {

  public static final Integer DEFAULT_VERSION = 1;

  protected SchemaConverter() {
    // not public
  }

  @Override
  public void writeFields(TypeDefinition typeDef, HierarchicalStreamWriter writer,
      MarshallingContext context) {

    if (typeDef.schema.getRootType() != null) {
      writer.startNode("rootType");
      context.convertAnother(typeDef.schema.getRootType());
      writer.endNode();
    }

    for (ElementDefinition element : typeDef.schema.getElements()) {
      writer.startNode("Element");
      writer.startNode("name");
      context.convertAnother(element.name);
      writer.endNode();
      if (element.type != null) {
        writer.startNode("type");
        context.convertAnother(element.type);
        writer.endNode();
      }
      writer.endNode();
    }
  }


  @Override
  public boolean readField(TypeDefinition jo, String field, HierarchicalStreamReader reader,
      UnmarshallingContext context) {
    // The rootType case rebuilds the schema from the root type alone. It therefore relies on
    // rootType arriving before any Element node, which is the order writeFields emits.
    switch (field) {
      case "rootType":
        FieldType rootType = (FieldType) context.convertAnother(jo, FieldType.class);
        jo.schema = TypeFactory.withRoot(rootType);
        break;
      case "Element":
        reader.moveDown();
        String elementName = reader.getValue();
        reader.moveUp();
        FieldType fieldType = null;
        // A second child, when present, holds the type; otherwise the element is added with a null
        // type.
        if (reader.hasMoreChildren()) {
          reader.moveDown();
          fieldType = (FieldType) context.convertAnother(jo, FieldType.class);
          reader.moveUp();
        }
        jo.schema = TypeFactory.withElement(jo.schema, elementName, fieldType);
        break;
      default:
        return false;
    }
    return true;
  }

}
