/*
 * Compiles text into a Pattern with default flags and turns syntax errors into
 * InvalidPatternException; every other input throws, as in the base class.
 */
package app.veltavio;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

class RegexConverter extends BaseConverter
{

  @Override
  public Object fromString(String value)
  {
    try
    {
      return Pattern.compile(value);
    }
    catch (PatternSyntaxException exception)
    {
      throw new InvalidPatternException();
    }
  }
}
