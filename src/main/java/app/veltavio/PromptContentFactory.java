/*
 * Turns each supported input type into a String by overriding one BaseConverter method per source
 * type. Nulls stay null and strings pass unchanged.
 */
package app.veltavio;

import com.google.gson.JsonElement;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Converter to the String type: every input becomes its text; dates are written in ISO 8601 and
 * bytes are read as UTF-8.
 */
class PromptContentFactory extends BaseConverter
{
	@Override
	public Object fromString(String value)
	{
		return value;
	}

	@Override
	public Object fromBoolean(Boolean value)
	{
		return value == null ? null : value.toString();
	}

	@Override
	public Object fromBytes(byte[] value)
	{
		return value == null ? null : new String(value, StandardCharsets.UTF_8);
	}

	@Override
	public Object fromDate(Date value)
	{
		// Instant.toString writes the time in UTC with a trailing Z, whatever the JVM's time zone.
		return value == null ? null : value.toInstant().toString();
	}

	@Override
	public Object fromDouble(Double value)
	{
		return value == null ? null : value.toString();
	}

	@Override
	public Object fromInteger(Integer value)
	{
		return value == null ? null : value.toString();
	}

	@Override
	public Object fromJson(JsonElement json)
	{
		return json == null ? null : json.toString();
	}

	@Override
	public Object fromLong(Long value)
	{
		return value == null ? null : value.toString();
	}

	@Override
	public Object fromDecimal(BigDecimal value)
	{
		// toPlainString never uses exponent notation: a value with unscaled value 1 and scale -3,
		// which toString prints as 1E+3, becomes 1000.
		return value == null ? null : value.toPlainString();
	}
}
