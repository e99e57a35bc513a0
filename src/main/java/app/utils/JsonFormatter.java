/*
 * Converts between field values and the text shown in editors. Formatting goes through a
 * JsonRenderer, or plain text for strings, numbers, booleans, ids and dates. parseValue reverses
 * this for a chosen FieldType, and any failure reaches the caller as an IllegalArgumentException.
 * defaultValueText gives a starting text that parseValue accepts for the same type.
 */
package app.utils;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;

import org.bson.BsonRegularExpression;
import org.bson.BsonTimestamp;
import org.bson.BsonUndefined;
import org.bson.Document;
import org.bson.json.JsonParseException;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.Decimal128;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;

import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import t3.utils.io.JsonRenderer;
import t3.utils.parsing.JsonParseException2;
import t3.utils.shell.json.parser.JsonParser2;

/**
 * Formats field values as mongo shell text for display and editing, and reads edited text back
 * into values of a chosen type.
 */
public class JsonFormatter
{
	/**
	 * One renderer per formatter, shared by all format calls.
	 */
	private final JsonRenderer renderer = new JsonRenderer();

	/** The renderer of values and documents in mongo shell syntax. */
	public JsonRenderer getValueFormatter()
	{
		return renderer;
	}

	/** The shell text of an _id field's value, e.g. ObjectId("..."); empty without a field. */
	public String formatId(FieldNode idField)
	{
		if (idField == null)
			return "";
		return renderer.format(idField.getValue()).text;
	}

	/** The text a new value of the given type starts with in an editor. */
	public String defaultValueText(FieldType type)
	{
		if (type == null)
			return "";
		return switch (type)
		{
			case OBJECT, DOCUMENT -> "{}";
			case ARRAY -> "[]";
			case NUMBER, NUMBER_INT, NUMBER_LONG, NUMBER_DECIMAL -> "0";
			case BOOLEAN -> "false";
			// These defaults are fresh each call: the current time, a new ObjectId, or a random
			// UUID. The timestamp default is epoch seconds, which parseValue reads back as an int.
			case DATE, ISODATE -> JsonRenderer.isoDate(new Date());
			case OBJECT_ID -> new ObjectId().toHexString();
			case TIMESTAMP -> String.valueOf(Instant.now().getEpochSecond());
			case UUID -> UUID.randomUUID().toString();
			case NULL, UNDEFINED, MIN_KEY, MAX_KEY -> "";
			default -> "";
		};
	}

	/**
	 * The text of a value in an editor: strings as they are, other values in shell syntax.
	 */
	public String editText(Object value)
	{
		if (value instanceof String text)
			return text;
		// An ObjectId is shown as bare hex, the form parseValue reads for OBJECT_ID.
		if (value instanceof ObjectId id)
			return id.toHexString();
		if (value instanceof Date date)
			return JsonRenderer.isoDate(date);
		if (value instanceof Number || value instanceof Boolean)
			return String.valueOf(value);
		if (value == null)
			return "";
		return renderer.format(value).text;
	}

	/**
	 * Reads edited text as a value of the given type. Objects and arrays are read as shell JSON;
	 * other types from their plain text (a number, an ISO date, a 24-hex-digit id, ...).
	 *
	 * @throws IllegalArgumentException when the text is no valid value of the type
	 */
	public Object parseValue(String text, FieldType type)
	{
		// Every type except STRING, CODE and SYMBOL parses the trimmed text. Those three keep the
		// text untouched, surrounding spaces included.
		String value = text == null ? "" : text.trim();
		try
		{
			return switch (type)
			{
				case STRING -> text == null ? "" : text;
				case NUMBER -> Double.valueOf(value);
				case NUMBER_INT -> Integer.valueOf(value);
				case NUMBER_LONG -> Long.valueOf(value);
				case NUMBER_DECIMAL -> new Decimal128(new BigDecimal(value));
				case BOOLEAN -> parseBoolean(value);
				case DATE, ISODATE -> parseDate(value);
				// unquote lets a pasted "..." or '...' form through, e.g. "'abc'" becomes abc.
				case OBJECT_ID -> new ObjectId(unquote(value));
				// The text is the seconds part, and the increment is fixed at 1.
				case TIMESTAMP -> new BsonTimestamp(Integer.parseInt(value), 1);
				case UUID -> java.util.UUID.fromString(unquote(value));
				case NULL -> null;
				case UNDEFINED -> new BsonUndefined();
				case MIN_KEY -> new MinKey();
				case MAX_KEY -> new MaxKey();
				case CODE -> new Code(text);
				case SYMBOL -> new Symbol(text);
				case REGEX -> parseRegex(value);
				case BINARY -> new Binary(Base64.getDecoder().decode(unquote(value)));
				// The shell parser reads a whole document, so the value is wrapped as {"v": ...}
				// and read back from key v. Blank input counts as an empty object or array.
				case OBJECT, DOCUMENT -> parseJson("{\"v\": " + (value.isEmpty() ? "{}" : value) + "}");
				case ARRAY -> parseJson("{\"v\": " + (value.isEmpty() ? "[]" : value) + "}");
				default -> parseJson("{\"v\": " + value + "}");
			};
		}
		catch (IllegalArgumentException e)
		{
			// NumberFormatException is an IllegalArgumentException, so number errors pass through
			// unwrapped.
			throw e;
		}
		catch (RuntimeException e)
		{
			// Every other runtime failure, including JSON parse errors, is rewrapped with the
			// offending text and the type.
			throw new IllegalArgumentException("'" + value + "' is not a valid " + type + " value: " + e.getMessage(), e);
		}
	}

	private static Boolean parseBoolean(String value)
	{
		if (value.equalsIgnoreCase("true"))
			return Boolean.TRUE;
		if (value.equalsIgnoreCase("false"))
			return Boolean.FALSE;
		throw new IllegalArgumentException("'" + value + "' is neither true nor false");
	}

	private static Date parseDate(String value)
	{
		String text = unquote(value);
		// All digits, optionally negative, are taken as epoch milliseconds.
		if (text.matches("-?\\d+"))
			return new Date(Long.parseLong(text));
		// A bare YYYY-MM-DD means midnight UTC.
		if (text.matches("\\d{4}-\\d{2}-\\d{2}"))
			text = text + "T00:00:00Z";
		// A trailing offset written as +HHMM gets a colon (+HH:MM), the form the ISO parse reads.
		return Date.from(Instant.parse(text.replaceFirst("([+-]\\d{2})(\\d{2})$", "$1:$2")));
	}

	private static BsonRegularExpression parseRegex(String value)
	{
		// "/ab+c/i" gives pattern ab+c with options i. A text starting with '/' but with no second
		// slash has its last '/' at index 0, so the whole text becomes the pattern.
		if (value.startsWith("/") && value.lastIndexOf('/') > 0)
		{
			int end = value.lastIndexOf('/');
			return new BsonRegularExpression(value.substring(1, end), value.substring(end + 1));
		}
		return new BsonRegularExpression(value);
	}

	private static Object parseJson(String json)
	{
		try
		{
			return ((Document) new JsonParser2().read(json, false, false)).get("v");
		}
		catch (JsonParseException2 e)
		{
			// This is rethrown as BSON's JsonParseException, a RuntimeException, which parseValue
			// then wraps.
			throw new JsonParseException(e.getMessage());
		}
	}

	private static String unquote(String value)
	{
		// Only one pair of matching quotes is removed. The length check keeps a lone quote
		// character as it is.
		if (value.length() >= 2 && (value.startsWith("\"") && value.endsWith("\"") || value.startsWith("'") && value.endsWith("'")))
			return value.substring(1, value.length() - 1);
		return value;
	}
}
