/*
 * Converts inputs while keeping their own type. Bytes are wrapped in a BSON Binary, with null as
 * an empty array, and a BigDecimal becomes a Decimal128.
 */
package app.veltavio;

import com.google.gson.JsonElement;

import java.math.BigDecimal;
import java.util.Date;

import org.bson.types.Binary;
import org.bson.types.Decimal128;

import t3.utils.json.JsonValues;

class PassThroughConverter extends BaseConverter
{

  @Override
  public Object fromString(String value)
  {
    return value;
  }

  @Override
  public Object fromBoolean(Boolean value)
  {
    return value;
  }

  @Override
  public Object fromBytes(byte[] value)
  {
    return value != null ? new Binary(value) : new Binary(new byte[0]);
  }

  @Override
  public Object fromDate(Date value)
  {
    return value;
  }

  @Override
  public Object fromDouble(Double value)
  {
    return value;
  }

  @Override
  public Object fromInteger(Integer value)
  {
    return value;
  }

  @Override
  public Object fromJson(JsonElement value)
  {
    // Null JSON gives null; any other element is turned into a plain value by JsonValues.toValue.
    return value != null ? JsonValues.toValue(value) : null;
  }

  @Override
  public Object fromLong(Long value)
  {
    return value;
  }

  @Override
  public Object fromDecimal(BigDecimal value)
  {
    return new Decimal128(value);
  }
}
