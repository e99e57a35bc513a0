/*
 * Wraps bytes in a BSON Binary, with null as an empty array, and stores a boolean as a single
 * byte: 1 for true, 0 for false.
 */
package app.veltavio;

import org.bson.types.Binary;

class BinaryConverter extends BaseConverter
{

  @Override
  public Object fromBytes(byte[] value)
  {
    return value != null ? new Binary(value) : new Binary(new byte[0]);
  }

  @Override
  public Object fromBoolean(Boolean value)
  {
    return fromBytes(new byte[]{(byte)(value.booleanValue() ? 1 : 0)});
  }
}
