package app.lens;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.Map;

import org.bson.BsonRegularExpression;

import app.utils.document.FieldType;
import t3.utils.command.CommandBuilder;

/**
 * Converts a parsed query or filter document into a JSON object, walking the whole tree.
 *
 * <p>Values that can't be represented exactly (unsupported operators and value types,
 * non-finite doubles, whole numbers beyond 2^53, whole embedded documents with several
 * fields in a query, too deep nesting) are refused with a message for the user.
 */
final class ValueJsonConverter
{
  private final SelectionKind kind;
  private int depth;

  ValueJsonConverter(final SelectionKind kind)
  {
    this.kind = kind;
  }

  JsonObject toJsonObject(final Map<?, ?> document, final QueryValueMode mode) throws TaskException
  {
    // The map is checked before the depth is raised, so a refused map leaves the nesting count
    // unchanged.
    validateQueryMap(document, mode);
    // Decided once for the whole map. In VALUE mode, a map holding any field key makes all of its
    // entries literal.
    final var documentMode = mode.of(document);
    enterNesting();
    try
    {
      final var json = new JsonObject();
      for (final var entry : document.entrySet())
        json.add(String.valueOf(entry.getKey()), entryToJson(entry, documentMode));
      return json;
    }
    finally
    {
      // Runs on both return and exception, so each enterNesting is matched by exactly one
      // decrement.
      depth--;
    }
  }

  private void enterNesting() throws TaskException
  {
    depth++;
    // Maps and lists both count. The 101st open level is refused.
    if (depth > 100)
    {
      // The caller's try has not started yet, so its finally won't undo this increment.
      depth--;
      throw new TaskException(FilterParser.NESTED_TOO_DEEP_MESSAGE.formatted(kind.label));
    }
  }

  private JsonElement toJsonElement(final Object value, final QueryValueMode mode) throws TaskException
  {
    if (value instanceof Map<?, ?> nestedMap)
      return toJsonObject(nestedMap, mode);
    if (value instanceof List<?> list)
      return toJsonArray(list, mode);
    return toJsonPrimitive(value);
  }

  /**
   * Refuses a whole embedded document with several fields in a query, unless the map is
   * read as a filter document.
   */
  private void validateQueryMap(final Map<?, ?> map, final QueryValueMode mode) throws TaskException
  {
    // Only a query refuses these maps. A filter document, whether at the top level or under
    // $and/$or/$nor/$elemMatch, may mix fields and operators.
    final var documentQuery = kind == SelectionKind.QUERY && mode != QueryValueMode.FILTER;
    final var embeddedDocument = documentQuery && hasEmbeddedFields(map);
    if (embeddedDocument)
      throw new TaskException(FilterParser.EMBEDDED_DOCUMENT_MESSAGE);
  }

  /**
   * Refuses an entry for which the operator checks report a reason.
   */
  private void validateEntry(final Map.Entry<?, ?> entry) throws TaskException
  {
    final var unsupported = OperatorChecks.unsupportedReason(kind, (Map.Entry<String, Object>) entry);
    if (unsupported.isPresent())
      throw new TaskException(unsupported.get());
  }

  /**
   * Converts one entry of a document. A regular expression that is the value of a field in
   * a query filter becomes a {@code $regex}/{@code $options} object; every other value is
   * converted in the mode decided by {@link QueryValueMode#ofValueOf}.
   */
  private JsonElement entryToJson(final Map.Entry<?, ?> entry, final QueryValueMode mode) throws TaskException
  {
    validateEntry(entry);
    // Checked before the generic path, because toJsonPrimitive refuses every type it doesn't list.
    if (isRegexFilterEntry(entry, mode))
      return regexToJson((BsonRegularExpression) entry.getValue());
    return converterFor(entry).toJsonElement(entry.getValue(), QueryValueMode.ofValueOf(entry, mode));
  }

  private ValueJsonConverter converterFor(final Map.Entry<?, ?> entry)
  {
    // The value of an $elemMatch projection is converted under query rules.
    return OperatorChecks.isElemMatchProjection(kind, (Map.Entry<String, Object>) entry) ? new ValueJsonConverter(SelectionKind.QUERY) : this;
  }

  private boolean isRegexFilterEntry(final Map.Entry<?, ?> entry, final QueryValueMode mode)
  {
    if (kind != SelectionKind.QUERY || mode != QueryValueMode.FILTER)
      return false;
    // Only a regex held directly by a field qualifies. Under an operator such as $in it goes the
    // generic way and is refused.
    return entry.getValue() instanceof BsonRegularExpression && !String.valueOf(entry.getKey()).startsWith("$");
  }

  private static JsonObject regexToJson(final BsonRegularExpression regex)
  {
    final var json = new JsonObject();
    json.addProperty("$regex", regex.getPattern());
    // The options are left out when empty: /a/ gives {"$regex":"a"}, and /a/i adds "$options":"i".
    if (!regex.getOptions().isEmpty())
      json.addProperty("$options", regex.getOptions());
    return json;
  }

  private JsonArray toJsonArray(final List<?> values, final QueryValueMode mode) throws TaskException
  {
    enterNesting();
    try
    {
      final var result = new JsonArray();
      for (final var value : values)
        result.add(toJsonElement(value, mode));
      return result;
    }
    finally
    {
      depth--;
    }
  }

  private JsonElement toJsonPrimitive(final Object value) throws TaskException
  {
    if (value == null)
      return JsonNull.INSTANCE;
    if (value instanceof String stringValue)
      return new JsonPrimitive(stringValue);
    if (value instanceof Boolean boolValue)
      return new JsonPrimitive(boolValue);
    if (value instanceof Integer intValue)
      return new JsonPrimitive(intValue);
    if (value instanceof Double doubleValue)
      return doubleToJson(doubleValue);
    if (value instanceof Long longValue)
      return longToJson(longValue);
    // Any other value type is refused.
    throw new TaskException(unsupportedValueMessage(value));
  }

  private JsonElement doubleToJson(final Double doubleValue) throws TaskException
  {
    // JSON has no representation for NaN or Infinity.
    if (!Double.isFinite(doubleValue))
      throw new TaskException(FilterParser.NAN_INFINITY_MESSAGE.formatted(kind.label));
    // 2^53: whole numbers up to it are written as longs
    final var isWholeNumber = doubleValue == Math.rint(doubleValue) && Math.abs(doubleValue) <= 9.007199254740992E15;
    // Examples: 3.0 is written as 3 and -0.0 as 0, while 2.5 and 1e16 stay doubles.
    if (isWholeNumber)
      return new JsonPrimitive(doubleValue.longValue());
    return new JsonPrimitive(doubleValue);
  }

  /**
   * The bounds are inclusive. ±9007199254740992 passes and 2^53 + 1 is refused, since doubles
   * cannot hold every whole number beyond 2^53.
   */
  private JsonElement longToJson(final Long longValue) throws TaskException
  {
    // Only whole numbers within +/- 2^53 are accepted
    if (longValue < -9007199254740992L || longValue > 9007199254740992L)
      throw new TaskException(FilterParser.BEYOND_SAFE_INTEGER_MESSAGE.formatted(kind.label));
    return new JsonPrimitive(longValue);
  }

  private String unsupportedValueMessage(final Object value)
  {
    // A regular expression gets its own message, which points to the field form that is supported.
    final var type = CommandBuilder.typeOf(value);
    if (type == FieldType.REGEX)
      return FilterParser.REGEX_MESSAGE.formatted(kind.label);
    return FilterParser.UNSUPPORTED_VALUE_MESSAGE.formatted(type.getDescription(), kind.label);
  }

  /**
   * True for a map with at least two entries of which at least one is a field rather than
   * a {@code $} operator.
   */
  private static boolean hasEmbeddedFields(final Map<?, ?> map)
  {
    // For example, {a:1, b:2} and {a:1, $gt:2} are true, while {$gt:1, $lt:5} and {a:1} are false.
    return map.size() >= 2 && map.keySet().stream()
        .anyMatch(key -> !String.valueOf(key).startsWith("$"));
  }
}
