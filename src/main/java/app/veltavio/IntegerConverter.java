/*
 * Converts each input value type to a 32-bit Integer. It narrows wider numbers, maps true and
 * false to 1 and 0 and parses text.
 */
package app.veltavio;

import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Converter to the 32-bit Integer type: wider numbers are narrowed (a fraction is dropped), true
 * and false give 1 and 0, and text is parsed (empty text gives 0).
 */
class IntegerConverter extends BaseConverter
{
	@Override
	public Object fromDate(Date value)
	{
		// A date gives whole seconds since the epoch, not milliseconds, e.g. 1970-01-01T00:01:40Z
		// gives 100; a null date gives 0.
		return value != null ? (int) (value.getTime() / 1000) : 0;
	}

	@Override
	public Object fromInteger(Integer value)
	{
		return value;
	}

	@Override
	public Object fromLong(Long value)
	{
		// intValue keeps the low 32 bits, e.g. 4294967297L gives 1.
		return value == null ? null : value.intValue();
	}

	@Override
	public Object fromBoolean(Boolean value)
	{
		return value != null && value ? 1 : 0;
	}

	@Override
	public Object fromDouble(Double value)
	{
		// The fraction is cut toward zero, so 2.9 gives 2 and -2.9 gives -2.
		return value == null ? null : value.intValue();
	}

	@Override
	public Object fromString(String value)
	{
		// Null or empty text gives 0, " 42 " gives 42, and text such as "4.5" fails the integer
		// parse and goes to the base converter.
		if (Strings.isNullOrEmpty(value))
		{
			return 0;
		}
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return super.fromString(value);
		}
	}

	@Override
	public Object fromDecimal(BigDecimal value)
	{
		return value == null ? null : value.intValue();
	}
}
