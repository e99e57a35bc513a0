package app.utils.document;

import java.util.Date;

public class TimestampedField extends DocumentField
{
  private final Date created;

  /**
   * Copy constructor for a TimestampedField.
   *
   * @param docField a document field to copy data from
   */
  public TimestampedField(final DocumentField docField) {
    super(docField.getName(), docField.getKey());
    // root and value are shared with the source, not copied.
    this.root = docField.root;
    this.value = docField.value;
    this.modified = docField.modified;
    // The creation time is the moment of copying, not of the source field.
    this.created = new Date();
  }

  /**
   * Returns the time when the field was created
   * @return Date when the field was created
   */
  public Date getCreated() {
    return created;
  }

  /**
   * Checks whether the field has existed for at least the provided
   * interval length in milliseconds.
   * @param intervalMillis milliseconds
   */
  public boolean isOlderThan(final int intervalMillis) {
    final Date date = getCreated();
    // Compares elapsed milliseconds, inclusive: created at t and checked at t+1500 with 1000 gives
    // true.
    return new Date().getTime() - date.getTime() >= intervalMillis;
  }
}
