package app.lens;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.pmw.tinylog.Logger;

import t3.utils.parsing.JsonParseException2;
import t3.utils.parsing.DocumentParser;

/**
 * Parses the query or filter of a copy and converts it to JSON, or explains to the user
 * why it can't be saved.
 */
final class FilterParser
{
  static final String UNREADABLE_COPY_MESSAGE =
      "The %s of this copy can't be read. Fix it to save the copy on Quillview.";

  static final String UNSUPPORTED_VALUE_MESSAGE =
      "Quillview can't read %s values in a %s yet. Remove them to save the copy on Quillview.";

  static final String REGEX_MESSAGE =
      "Quillview can't read this regular expression in a %s yet. Use it directly on a field, "
          + "such as {name: /a/i}, to save the copy on Quillview.";

  static final String BEYOND_SAFE_INTEGER_MESSAGE =
      "Quillview can't read whole numbers beyond 2^53 in a %s yet, because it would round them. "
          + "Remove them to save the copy on Quillview.";

  static final String NAN_INFINITY_MESSAGE =
      "Quillview can't read NaN or Infinity values in a %s yet. Remove them to save the copy on Quillview.";

  static final String NESTED_TOO_DEEP_MESSAGE =
      "The %s of this copy is nested too deeply for Quillview.";

  static final String EMBEDDED_DOCUMENT_MESSAGE =
      "Quillview can't match a whole embedded document with several fields in a query. "
          + "Use dot notation, such as {\"address.city\": …}.";

  private static final LensSaveOutcome EMPTY_RESULT = new NullConvertedQuery();

  private static final long MAX_SAFE_INTEGER = 1L << 53;
  static final Set LOGICAL_OPERATORS = Set.of("$and", "$or", "$nor", "$elemMatch");

  // Operators whose values are read as literal values.
  static final Set COMPARISON_OPERATORS = Set.of("$in", "$nin", "$eq", "$ne", "$gt", "$gte", "$lt", "$lte");

  private static final int MAX_DEPTH = 100;
  private static final String DOLLAR_PREFIX = "$";

  private FilterParser()
  {
  }

  static boolean isBlankFilter(final String raw)
  {
    // Whitespace is ignored, so " { } " counts as blank.
    return StringUtils.isBlank(raw) || "{}".equals(StringUtils.deleteWhitespace(raw));
  }

  /// Parses a query or filter and converts it to JSON.
  ///
  /// A blank or empty document yields `NullConvertedQuery`. A refused value yields
  /// `ConversionError` with its specific message; a parse failure or runtime failure is
  /// logged at debug level and yields `ConversionError` with the generic message.
  /// Otherwise the result is `ConvertedText` with the JSON.
  static LensSaveOutcome parse(final String raw, final SelectionKind kind)
  {
    if (isBlankFilter(raw))
      return EMPTY_RESULT;

    try
    {
      final var doc = parseDocument(raw, kind);
      // A null or empty parse result is treated like a blank filter.
      if (doc == null || doc.isEmpty())
        return EMPTY_RESULT;
      // The top-level document is always read in FILTER mode.
      final var json = new ValueJsonConverter(kind).toJsonObject(doc, QueryValueMode.FILTER);
      return new ConvertedText(json.toString());
    }
    catch (final TaskException userError)
    {
      // This message is already worded for the user and is passed on unchanged.
      return new ConversionError(userError.getMessage());
    }
    catch (final JsonParseException2 | RuntimeException unreadable)
    {
      // Only the exception's class name is logged, never its message.
      Logger.debug(
          "The {0} of a copy can't be parsed: {1}", kind.label, unreadable.getClass().getSimpleName());
      return new ConversionError(UNREADABLE_COPY_MESSAGE.formatted(kind.label));
    }
  }

  private static Document parseDocument(final String raw, final SelectionKind kind)
      throws JsonParseException2
  {
    // A query and a filter are read by different parser entry points.
    return kind == SelectionKind.QUERY ? DocumentParser.parseQuery(raw) : DocumentParser.parseFilter(raw);
  }
}
