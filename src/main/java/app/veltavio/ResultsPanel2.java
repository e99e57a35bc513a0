/*
 * Maps every input value to null.
 */
package app.veltavio;

import com.google.gson.JsonElement;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Converter to the Null type: whatever the input, the converted value is null.
 */
class ResultsPanel2 extends BaseConverter
{
	/**
	 * Each from-method that DocumentMapper's convert can call is overridden, so no input falls
	 * through to BaseConverter.
	 */
	@Override
	public Object fromString(String value)
	{
		return null;
	}

	@Override
	public Object fromBoolean(Boolean value)
	{
		return null;
	}

	@Override
	public Object fromBytes(byte[] value)
	{
		return null;
	}

	@Override
	public Object fromDate(Date value)
	{
		return null;
	}

	@Override
	public Object fromDouble(Double value)
	{
		return null;
	}

	@Override
	public Object fromInteger(Integer value)
	{
		return null;
	}

	@Override
	public Object fromJson(JsonElement json)
	{
		return null;
	}

	@Override
	public Object fromLong(Long value)
	{
		return null;
	}

	@Override
	public Object fromDecimal(BigDecimal value)
	{
		return null;
	}
}
