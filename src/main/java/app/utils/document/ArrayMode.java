/*
 * Lists the ways numeric path segments can become arrays, each with a short label and a one-line
 * explanation. toString returns the label, and getHelpText joins every explanation into a single
 * text.
 */
package app.utils.document;

/**
 * How numeric path segments (a.0, a.1, ...) are turned into arrays when flat fields are arranged
 * into a tree.
 */
public enum ArrayMode
{
  EXACT( "Exact", "Keep every index; gaps are filled with null values" ),
  SQUASH( "Squash", "Keep the index order but close gaps" ),
  REMOVE_EMPTY( "Remove empty", "Close gaps and drop elements without a value" ),
  DO_NOT_DETECT( "Do not detect", "Keep numeric segments as field names" );

  private final String label;
  private final String help;

  ArrayMode( final String label, final String help )
  {
    this.label = label;
    this.help = help;
  }

  /** The mode's name shown in choices, e.g. "Squash". */
  public String getUserFriendlyDescription()
  {
    return label;
  }

  @Override
  public String toString()
  {
    return label;
  }

  /**
   * One line per mode, "Label: explanation", for a help tooltip.
   */
  public static String getHelpText()
  {
    final StringBuilder text = new StringBuilder( "How array paths such as 'a.0' and 'a.1' are imported:\n" );
    // values() follows declaration order. The text is the heading, then a blank line (the heading
    // already ends with a newline), then one "Label: help" line per mode.
    for ( ArrayMode mode : values() )
    {
      text.append( '\n' ).append( mode.label ).append( ": " ).append( mode.help );
    }
    return text.toString();
  }
}
