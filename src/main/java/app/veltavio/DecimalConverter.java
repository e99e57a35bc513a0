/*
 * Converts inputs for decimal fields, mostly into Decimal128. Booleans become Integer 1 or 0.
 */
package app.veltavio;

import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.util.Date;

import org.bson.types.Decimal128;

import app.utils.DecimalValue;

class DecimalConverter extends BaseConverter
{

  @Override
  public Object fromDate(Date value)
  {
    // Returns epoch milliseconds as a Long, or 0 for null.
    return value != null ? value.getTime() : 0L;
  }

  @Override
  public Object fromInteger(Integer value)
  {
    return new Decimal128(value);
  }

  @Override
  public Object fromLong(Long value)
  {
    return new org.bson.types.Decimal128(value);
  }

  @Override
  public Object fromBoolean(Boolean value)
  {
    return value != null && value ? 1 : 0;
  }

  @Override
  public Object fromDouble(Double value)
  {
    return new DecimalValue(value).toDecimal128();
  }

  @Override
  public Object fromString(String value)
  {
    // Null or empty text gives Integer 0, not a Decimal128.
    if (Strings.isNullOrEmpty(value))
    {
      return 0;
    }
    try
    {
      // BigDecimal keeps the exact text, so "12.50" stays 12.50 with its scale; unparseable text
      // falls back to the base method, which throws.
      return new Decimal128(new BigDecimal(value));
    }
    catch (Exception e)
    {
      return super.fromString(value);
    }
  }

  @Override
  public Object fromDecimal(BigDecimal value)
  {
    return new Decimal128(value);
  }
}
