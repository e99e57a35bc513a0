/*
 * Conversion settings with defaults: a missing value takes MissingValuePolicy.DEFAULT_VALUE and a
 * null takes NullValuePolicy.NULL; implementers override either one.
 */
package app.veltavio;

import app.utils.document.ArrayOptionsProvider;
import t3.utils.export.conversion.MissingValuePolicy;
import t3.utils.export.conversion.NullValuePolicy;

public interface ConversionOptions extends ArrayOptionsProvider
{
  default MissingValuePolicy defaultNamespace()
  {
    return MissingValuePolicy.DEFAULT_VALUE;
  }

  default NullValuePolicy nullPolicy()
  {
    return NullValuePolicy.NULL;
  }
}
