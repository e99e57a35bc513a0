/*
 * Builds one DocumentField per SQL row. For each selected FieldMapping, map reads the row's cell
 * and picks the converter for the field's type. convert then calls the from-method that matches
 * the cell's SQL value type, and put places the result at the field's dotted path. Conversion
 * failures arrive as InputAction and are settled per field by the options' MissingValuePolicy;
 * NULL cells are settled by the NullValuePolicy. A row that ends with no fields at all is
 * rejected.
 */
package app.veltavio;

import java.util.List;

import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import app.utils.document.ObjectField;
import app.utils.docsview.DocumentOperations;
import t3.utils.export.conversion.DocumentSkippedException;
import t3.utils.export.conversion.EmptyDocumentException;
import t3.utils.export.conversion.ExportConversionException;
import t3.utils.export.conversion.MissingValuePolicy;
import t3.utils.export.conversion.NullValuePolicy;
import t3.utils.export.units.FieldMapping;
import t3.veltavio.column.CellValue;
import t3.veltavio.column.Row;
import t3.veltavio.column.ValueVisitor;
import t3.veltavio.query.ConnectionInfo;

/**
 * Makes a document of a SQL row: each selected column becomes the field of its mapping (dots in
 * the field name make embedded documents), converted to the field's type by the converter of that
 * type. NULLs and values that can't be converted are handled as the options say.
 */
class DocumentMapper
{
	private final ConnectionInfo connectionInfo;

	DocumentMapper(ConnectionInfo connectionInfo)
	{
		// A null ConnectionInfo is replaced by an empty one, so the later getSourceName and
		// getDates calls need no null checks.
		this.connectionInfo = connectionInfo == null ? new ConnectionInfo(null, null) : connectionInfo;
	}

	/**
	 * selectedFields is a raw List whose items must all be FieldMapping, or the cast fails; the
	 * order of the list is the order fields are added, so a later mapping to the same path
	 * overwrites an earlier one.
	 */
	DocumentField map(Row row, ConversionOptions options, List selectedFields) throws ExportConversionException
	{
		DocumentField document = new DocumentField();
		for (Object item : selectedFields)
		{
			FieldMapping field = (FieldMapping) item;
			CellValue cell = row.getValue(field.getColumn());
			Object value;
			// A missing cell, a cell flagged NULL and a cell holding null all count as a SQL NULL.
			if (cell == null || cell.getNullFlag() || cell.getValue() == null)
			{
				// With SKIP_FIELD the field is left out of the document; any other null policy
				// stores an explicit null.
				if (options.nullPolicy() == NullValuePolicy.SKIP_FIELD)
				{
					continue;
				}
				value = null;
			}
			else
			{
				try
				{
					// A converter that does not accept the cell's value type signals it with
					// InputAction, which the catch below handles for this field alone.
					value = convert(BaseConverter.forType(field.getMongoType()), cell);
				}
				catch (InputAction e)
				{
					// The policy for an unconvertible value decides whether the field, the
					// document or the whole export is dropped, or which value stands in.
					MissingValuePolicy policy = options.defaultNamespace();
					switch (policy)
					{
						case SKIP_FIELD:
							continue;
						case SKIP_DOCUMENT:
							// DocumentSkippedException drops only this row; FAIL below also wraps
							// the InputAction as the cause.
							throw new DocumentSkippedException("The value of " + field.getColumn() + " can't be a "
								+ field.getMongoType() + ": " + cell.asString());
						case FAIL:
							throw new ExportConversionException("The value of " + field.getColumn() + " in "
								+ connectionInfo.getSourceName() + " can't be a " + field.getMongoType() + ": " + cell.asString(), e);
						case NULL:
							value = null;
							break;
						default:
							// Any other policy value stores the empty value of the field's type,
							// e.g. 0 for NUMBER_INT or "" for STRING.
							value = emptyValue(field.getMongoType());
					}
				}
			}
			put(document, field.getFieldName(), value);
		}
		// Happens when every field was skipped by the policies, or when no fields were selected.
		if (document.getChildren().isEmpty())
		{
			throw new EmptyDocumentException("The row gave no fields");
		}
		return document;
	}

	/** Hands the cell's value, read as its SQL value type, to the converter. */
	private Object convert(BaseConverter converter, CellValue cell)
	{
		// The cell's value type picks exactly one visitor method, so each cell is read once,
		// through the accessor of its own type.
		return cell.getValueType().visit(new ValueVisitor()
		{
			@Override
			public Object visitString()
			{
				return converter.fromString(cell.asString());
			}

			@Override
			public Object visitBool()
			{
				return converter.fromBoolean(cell.asBoolean());
			}

			@Override
			public Object visitBytes()
			{
				return converter.fromBytes(cell.asBytes());
			}

			@Override
			public Object visitTimestamp()
			{
				// Timestamps are read with the connection's date setting before the converter sees
				// them.
				return converter.fromDate(cell.toDate(connectionInfo.getDates()));
			}

			@Override
			public Object visitDouble()
			{
				return converter.fromDouble(cell.asDouble());
			}

			@Override
			public Object visitInt32()
			{
				return converter.fromInteger(cell.asInteger());
			}

			@Override
			public Object visitJson()
			{
				return converter.fromJson(cell.asJsonElement());
			}

			@Override
			public Object visitInt64()
			{
				return converter.fromLong(cell.asLong());
			}

			@Override
			public Object visitDecimal()
			{
				return converter.fromDecimal(cell.asBigDecimal());
			}
		});
	}

	private static Object emptyValue(FieldType type)
	{
		if (type == null)
		{
			return null;
		}
		return switch (type)
		{
			case STRING -> "";
			case NUMBER -> 0d;
			case NUMBER_INT -> 0;
			case NUMBER_LONG -> 0L;
			// Decimal128 is used so a decimal field keeps its BSON decimal type.
			case NUMBER_DECIMAL -> new org.bson.types.Decimal128(0);
			case BOOLEAN -> Boolean.FALSE;
			default -> null;
		};
	}

	/** Sets the value at the dotted path, making the embedded documents on the way. */
	private static void put(ObjectField document, String path, Object value)
	{
		// For example, "address.city" with "Oslo" gives the document { address: { city: "Oslo" }
		// }; a name without dots sets a top-level field.
		String[] parts = path.split("\\.");
		ObjectField current = document;
		for (int i = 0; i < parts.length - 1; i++)
		{
			FieldNode child = current.getChild(parts[i]);
			// A non-document child with a path part's name, e.g. a scalar "address", is removed
			// and replaced by an empty embedded document, so deeper fields can always be added.
			if (!(child instanceof ObjectField))
			{
				if (child != null)
				{
					current.remove(child);
				}
				ObjectField created = new ObjectField(current, parts[i]);
				current.addChild(created);
				child = created;
			}
			current = (ObjectField) child;
		}
		String name = parts[parts.length - 1];
		FieldNode existing = current.getChild(name);
		// An existing leaf of the same name is replaced, so each name appears once and the last
		// value written wins.
		if (existing != null)
		{
			current.remove(existing);
		}
		current.addChild(DocumentOperations.toNode(current, name, value));
	}
}
