package app.utils.document;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Exception to be thrown when a list of field names is invalid
 *
 */
public class InvalidFieldNamesException
    extends RuntimeException
{
  /**
   * Keyed by field name, in insertion order.
   */
  protected final Map<String, String> errors = new LinkedHashMap<>();

  /**
   * Create a new {@link InvalidFieldNamesException} throwable, containing
   * error messages for each of the field names invalid for MongoDB.
   *
   * @param invalidDollarSign    list of field names containing '$' character
   * @param invalidDots          list of field names containing '.' character
   * @param invalidPathSegments  set of field names with invalid array segment
   * @param fieldNameCollisions  set of field names colliding in dot notation
   */
  public InvalidFieldNamesException (final Collection<String> invalidDollarSign, final Collection<String> invalidDots, final Collection<String> invalidPathSegments, final Collection<String> fieldNameCollisions)
  {
    super("invalid field names for MongoDB");
    // Order matters here. A name in several collections keeps the position of its first insert but
    // the message of the last, so the array-index message wins over '.', '$' and collision.
    fieldNameCollisions.forEach(field -> errors.put(field, "field name collision : " + field));
    invalidDollarSign.forEach(field -> errors.put(field, "field names cannot contain '$' : " + field));
    invalidDots.forEach(field -> errors.put(field, "field names cannot contain '.' : " + field));
    invalidPathSegments.forEach(field -> errors.put(field, "invalid array index in dot notation : " + field));
  }

  /**
   * @return an unmodifiable view of the error map for the {@code InvalidFieldNamesException}
   */
  public Map<String,String> getErrors ()
  {
    // This is a read-only view over the live map, not a copy.
    return Collections.unmodifiableMap(this.errors);
  }

  @Override
  public String toString ()
  {
    // Formats as the message, a blank line, then the name-to-message map.
    return String.format("%s\n\n%s", this.getMessage(), this.errors.toString());
  }
}
