package app.lens;

import java.util.List;
import java.util.Map;

/// How the values of a document are read while it is converted to JSON.
///
/// Used by {@link ValueJsonConverter#entryToJson}: in filter mode a regular expression
/// that is the value of a field in a query is written as a `$regex` object.
enum QueryValueMode
{
  /// Filter document.
  FILTER,
  /// Value under an operator.
  VALUE,
  /// Literal value; everything below it stays literal.
  LITERAL;

  /// The mode the value of an entry is converted in: literal under a literal value or a
  /// comparison operator, filter under a logical operator, otherwise value (literal for a
  /// field holding a list).
  static QueryValueMode ofValueOf(final Map.Entry entryKey, final QueryValueMode inherited)
  {
    final var operator = entryKey.getKey();

    // LITERAL is sticky. Once a value is literal, everything below it stays literal, including the
    // values of $in or $eq.
    if (inherited == LITERAL || FilterParser.COMPARISON_OPERATORS.contains(operator))
      return LITERAL;
    // $elemMatch counts as logical here, so its value is read as a filter. {"tags": [...]} is
    // literal, and {"age": {$gt: 5}} gives VALUE.
    return FilterParser.LOGICAL_OPERATORS.contains(operator) ? FILTER : valueOrLiteral(entryKey);
  }

  /// Mode for the entries of `documentMap`: a value document that holds a field is read
  /// as a literal embedded document.
  QueryValueMode of(final Map<?, ?> documentMap)
  {
    // {"$gt": 1} stays VALUE, while {"x": 1, "$gt": 2} becomes LITERAL.
    return this == VALUE
        && documentMap.entrySet().stream().anyMatch(QueryValueMode::isField)
        ? LITERAL : this;
  }

  private static QueryValueMode valueOrLiteral(final Map.Entry entryKey)
  {
    return isField(entryKey) && entryKey.getValue() instanceof List
        ? LITERAL : VALUE;
  }

  /// True for a field entry, false for a `$` operator.
  private static boolean isField(final Map.Entry entryKey)
  {
    // A null key reads as "null" and so counts as a field.
    return !String.valueOf(entryKey.getKey()).startsWith("$");
  }
}
