/*
 * Holds the array mode and sub-document flag, with chainable setters. Defaults are EXACT and true.
 */
package app.utils.document;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings for grabbing sub documents and arrays for converting data
 * to a representative data structure.
 *
 */
public class ArrayOptions implements ArrayOptionsProvider {
  private ArrayMode arrayMode = ArrayMode.EXACT;
  private boolean includeSubs = true;

  @Override
  public ArrayMode getArrayMode()
  {
    return this.arrayMode;
  }

  @Override
  public boolean isIncludeSubs()
  {
    return includeSubs;
  }

  public ArrayOptions setArrayMode(ArrayMode arrayMode)
  {
    this.arrayMode = arrayMode;
    return this;
  }

  public ArrayOptions setIncludeSubs(boolean includeSubs)
  {
    this.includeSubs = includeSubs;
    return this;
  }
  public static ArrayOptions defaults() {
    return new ArrayOptions();
  }
  @Override
  public String toString() {
    return String.format("(Array:%s) (Subs:%s)", getArrayMode(), isIncludeSubs());
  }
  /**
   * Builds one options object per array mode and flag pair. For example, with three ArrayMode
   * values this gives six entries, true before false within each mode.
   */
  static List<ArrayOptions> allCombinations()
  {
    final List<ArrayOptions> list = new ArrayList<>();
    for (ArrayMode mode : ArrayMode.values() )
    {
      for (boolean subs : new boolean[] {true, false})
      {
        list.add(ArrayOptions.defaults()
            .setArrayMode(mode)
            .setIncludeSubs(subs));

      }
    }
    return list;
  }
}
