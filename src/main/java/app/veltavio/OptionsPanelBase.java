/*
 * Converts each input value type to a Boolean. Numbers are true when they are not zero, and text
 * is matched case-insensitively against fixed words.
 */
package app.veltavio;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Converter to the Boolean type: numbers are true when not 0, text when it reads "true", "yes",
 * "y", "t" or "1" (and false for "false", "no", "n", "f", "0"; other text is not accepted).
 */
class OptionsPanelBase extends BaseConverter
{
	@Override
	public Object fromString(String value)
	{
		// Null text stays null and does not count as false.
		if (value == null)
		{
			return null;
		}
		switch (value.trim().toLowerCase(Locale.ROOT))
		{
			case "true", "yes", "y", "t", "1":
				return Boolean.TRUE;
			// Blank text trims to "" and so gives false.
			case "false", "no", "n", "f", "0", "":
				return Boolean.FALSE;
			default:
				// Unknown words, e.g. "maybe", go to the base converter.
				return super.fromString(value);
		}
	}

	@Override
	public Object fromBoolean(Boolean value)
	{
		return value;
	}

	@Override
	public Object fromDouble(Double value)
	{
		return value == null ? null : value != 0;
	}

	@Override
	public Object fromInteger(Integer value)
	{
		return value == null ? null : value != 0;
	}

	@Override
	public Object fromLong(Long value)
	{
		return value == null ? null : value != 0;
	}

	@Override
	public Object fromDecimal(BigDecimal value)
	{
		// signum is used so a decimal zero of any scale, e.g. 0.00, gives false.
		return value == null ? null : value.signum() != 0;
	}
}
