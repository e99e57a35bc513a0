/*
 * Accepts only the two exact ObjectId forms; text and bytes of any other shape are left to the
 * base converter.
 */
package app.veltavio;

import org.bson.types.ObjectId;

/**
 * Converter to the ObjectId type: 24 hexadecimal characters or 12 bytes; anything else is not
 * accepted.
 */
class ObjectIdConverter extends BaseConverter
{
	@Override
	public Object fromString(String value)
	{
		// Surrounding whitespace is ignored, both for the check and for the value.
		if (value != null && ObjectId.isValid(value.trim()))
		{
			return new ObjectId(value.trim());
		}
		return super.fromString(value);
	}

	@Override
	public Object fromBytes(byte[] value)
	{
		// Exactly 12 bytes are required; 11 or 13 bytes go to the base converter.
		if (value != null && value.length == 12)
		{
			return new ObjectId(value);
		}
		return super.fromBytes(value);
	}
}
