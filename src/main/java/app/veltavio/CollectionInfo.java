/*
 * Converts each input value type to a Double. Results are 0.0 where a null or false input has a
 * natural zero, null where a null number comes in, and the base converter decides what unparsable
 * text gives.
 */
package app.veltavio;

import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Converter to the Double type: numbers widen, true and false give 1 and 0, dates their epoch
 * milliseconds, and text is parsed (empty text gives 0).
 */
class CollectionInfo extends BaseConverter
{
	@Override
	public Object fromString(String value)
	{
		// Null and empty text give 0.0, but blank text such as " " trims to "" and fails the
		// parse, so it goes to the base converter.
		if (Strings.isNullOrEmpty(value))
		{
			return 0d;
		}
		try
		{
			return Double.parseDouble(value.trim());
		}
		catch (NumberFormatException e)
		{
			// Text that is not a number, e.g. "abc", is left to BaseConverter's handling of text.
			return super.fromString(value);
		}
	}

	@Override
	public Object fromBoolean(Boolean value)
	{
		// A null Boolean counts as false, so it gives 0.0 rather than null.
		return value != null && value ? 1d : 0d;
	}

	@Override
	public Object fromDate(Date value)
	{
		// For example, 1970-01-01T00:00:01Z gives 1000.0; a null date gives 0.0 rather than null.
		return value != null ? (double) value.getTime() : 0d;
	}

	@Override
	public Object fromDouble(Double value)
	{
		return value;
	}

	@Override
	public Object fromInteger(Integer value)
	{
		return value == null ? null : value.doubleValue();
	}

	@Override
	public Object fromLong(Long value)
	{
		return value == null ? null : value.doubleValue();
	}

	@Override
	public Object fromDecimal(BigDecimal value)
	{
		return value == null ? null : value.doubleValue();
	}
}
