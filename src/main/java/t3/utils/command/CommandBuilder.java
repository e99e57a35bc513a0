package t3.utils.command;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bson.BsonRegularExpression;
import org.bson.BsonTimestamp;
import org.bson.BsonUndefined;
import org.bson.Document;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.CodeWithScope;
import org.bson.types.Decimal128;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;

import com.mongodb.DBRef;

import app.utils.document.ArrayField;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import app.utils.document.ObjectField;

/**
 * Converts between BSON documents (as the driver reads and writes them) and the field trees the views edit, and
 * builds commands from their JSON text.
 */
public final class CommandBuilder
{
	private CommandBuilder()
	{
	}

	/**
	 * Parses a command written as JSON, e.g. {"dropUser": "alice"}.
	 */
	public static Document build(String commandJson)
	{
		return Document.parse(commandJson);
	}

	/**
	 * The field tree of a document; null for null.
	 */
	public static DocumentField fromDocument(Document document)
	{
		if (document == null)
			return null;
		DocumentField root = new DocumentField();
		for (Map.Entry<String, Object> entry : document.entrySet())
			root.addChild(toNode(root, entry.getKey(), entry.getValue()));
		return root;
	}

	/**
	 * A BSON value as a field tree value: documents become DocumentFields, lists ArrayFields, anything else is
	 * returned as it is.
	 */
	public static Object toValue(Object value)
	{
		if (value instanceof Document document)
			return fromDocument(document);
		if (value instanceof List<?> list)
			return toArray(null, "", list);
		return value;
	}

	/**
	 * The document a field tree stands for, fields in tree order; null for null.
	 */
	public static Document toDocument(ObjectField object)
	{
		if (object == null)
			return null;
		Document document = new Document();
		for (FieldNode child : (List<FieldNode>) object.getChildren())
			document.put(child.getName(), valueOf(child));
		return document;
	}

	public static List<Object> arrayToValue(ArrayField array)
	{
		List<Object> values = new ArrayList<>();
		for (FieldNode element : (List<FieldNode>) array.getChildren())
			values.add(valueOf(element));
		return values;
	}

	/**
	 * The field type a value of the document codec is shown as.
	 */
	public static FieldType typeOf(Object value)
	{
		if (value == null) return FieldType.NULL;
		if (value instanceof Document) return FieldType.OBJECT;
		if (value instanceof List) return FieldType.ARRAY;
		if (value instanceof String) return FieldType.STRING;
		if (value instanceof Double) return FieldType.NUMBER;
		if (value instanceof Integer) return FieldType.NUMBER_INT;
		if (value instanceof Long) return FieldType.NUMBER_LONG;
		if (value instanceof Decimal128) return FieldType.NUMBER_DECIMAL;
		if (value instanceof Boolean) return FieldType.BOOLEAN;
		if (value instanceof ObjectId) return FieldType.OBJECT_ID;
		if (value instanceof Date) return FieldType.DATE;
		if (value instanceof BsonTimestamp) return FieldType.TIMESTAMP;
		if (value instanceof CodeWithScope) return FieldType.CODE_WITH_SCOPE;
		if (value instanceof Code) return FieldType.CODE;
		if (value instanceof BsonRegularExpression) return FieldType.REGEX;
		if (value instanceof Binary) return FieldType.BINARY;
		if (value instanceof java.util.UUID) return FieldType.UUID;
		if (value instanceof Symbol) return FieldType.SYMBOL;
		if (value instanceof MinKey) return FieldType.MIN_KEY;
		if (value instanceof MaxKey) return FieldType.MAX_KEY;
		if (value instanceof BsonUndefined) return FieldType.UNDEFINED;
		if (value instanceof DBRef) return FieldType.DBREF;
		return FieldType.UNKNOWN;
	}

	private static Object valueOf(FieldNode node)
	{
		if (node instanceof ArrayField array)
			return arrayToValue(array);
		if (node instanceof ObjectField object)
			return toDocument(object);
		return node.getValue();
	}

	private static FieldNode toNode(FieldNode parent, String name, Object value)
	{
		if (value instanceof Document document)
		{
			ObjectField object = new ObjectField(parent, name);
			for (Map.Entry<String, Object> entry : document.entrySet())
				object.addChild(toNode(object, entry.getKey(), entry.getValue()));
			return object;
		}
		if (value instanceof List<?> list)
			return toArray(parent, name, list);
		return new FieldNode(parent, name, typeOf(value), value);
	}

	private static ArrayField toArray(FieldNode parent, String name, List<?> list)
	{
		ArrayField array = new ArrayField(name);
		if (parent != null)
			array.setParent(parent);
		for (Object element : list)
			array.append(toNode(array, "", element));
		return array;
	}
}
