/*
 * Converts inputs for 64-bit integer fields. Booleans become Integer 1 or 0, and null or empty
 * text becomes Integer 0.
 */
package app.veltavio;

import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.util.Date;

class LongConverter extends BaseConverter
{

  @Override
  public Object fromDate(Date value)
  {
    return value != null ? value.getTime() : 0L;
  }

  @Override
  public Object fromInteger(Integer value)
  {
    return value.longValue();
  }

  @Override
  public Object fromLong(Long value)
  {
    return value;
  }

  @Override
  public Object fromBoolean(Boolean value)
  {
    return value != null && value ? 1 : 0;
  }

  @Override
  public Object fromDouble(Double value)
  {
    // Truncates toward zero: 3.9 gives 3 and -3.9 gives -3.
    return value.longValue();
  }

  @Override
  public Object fromString(String value)
  {
    if (Strings.isNullOrEmpty(value))
    {
      return 0;
    }
    try
    {
      // Only whole-number text parses; "4.2" throws here, is caught, and the base method throws
      // instead.
      return Long.parseLong(value);
    }
    catch (Exception e)
    {
      return super.fromString(value);
    }
  }

  @Override
  public Object fromDecimal(BigDecimal value)
  {
    // Drops any fraction; a value beyond the long range keeps only its low-order 64 bits.
    return value.longValue();
  }
}
