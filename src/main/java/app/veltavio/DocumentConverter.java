/*
 * Builds embedded values from JSON; all the work of turning a JSON tree into Documents, Lists and
 * scalars is left to JsonValues.toValue.
 */
package app.veltavio;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import t3.utils.json.JsonValues;

/**
 * Converter to embedded documents and arrays: JSON values (or JSON text) become Documents and
 * Lists.
 */
class DocumentConverter extends BaseConverter
{
	@Override
	public Object fromJson(JsonElement json)
	{
		return JsonValues.toValue(json);
	}

	@Override
	public Object fromString(String value)
	{
		// Null and blank text give null rather than a conversion failure.
		if (value == null || value.isBlank())
		{
			return null;
		}
		try
		{
			return JsonValues.toValue(JsonParser.parseString(value));
		}
		catch (JsonSyntaxException e)
		{
			// Text that is not valid JSON is left to the base converter.
			return super.fromString(value);
		}
	}
}
