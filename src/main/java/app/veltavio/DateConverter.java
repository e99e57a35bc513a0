/*
 * Turns each input value type into a java.util.Date. Text is tried against four ISO 8601 shapes in
 * turn, from the most specific to the least; the first that parses wins, and text none of them
 * accepts goes to the base converter.
 */
package app.veltavio;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * Converter to the Date type: dates stay, numbers are epoch milliseconds and text is read as an
 * ISO 8601 date and time (UTC when it has no zone).
 */
class DateConverter extends BaseConverter
{
	@Override
	public Object fromDate(Date value)
	{
		return value;
	}

	@Override
	public Object fromLong(Long value)
	{
		return value == null ? null : new Date(value);
	}

	@Override
	public Object fromInteger(Integer value)
	{
		return value == null ? null : new Date(value.longValue());
	}

	@Override
	public Object fromDouble(Double value)
	{
		// The fraction of the milliseconds is dropped, e.g. 1500.9 gives 1500 ms after the epoch.
		return value == null ? null : new Date(value.longValue());
	}

	@Override
	public Object fromString(String value)
	{
		// Null and blank text give null, not a conversion failure.
		if (value == null || value.isBlank())
		{
			return null;
		}
		String text = value.trim();
		try
		{
			// Text with an offset, e.g. "2020-01-01T10:00:00+02:00", keeps that offset and gives
			// 08:00 UTC.
			return Date.from(OffsetDateTime.parse(text).toInstant());
		}
		catch (DateTimeParseException e)
		{
			// no offset
		}
		try
		{
			return Date.from(Instant.parse(text));
		}
		catch (DateTimeParseException e)
		{
			// not an instant
		}
		try
		{
			// A space is accepted in place of the T, so "2020-01-01 10:00:00" parses; a time
			// without a zone is read as UTC.
			return Date.from(LocalDateTime.parse(text.replace(' ', 'T')).toInstant(ZoneOffset.UTC));
		}
		catch (DateTimeParseException e)
		{
			// not a local date and time
		}
		try
		{
			// A bare date such as "2020-01-01" gives midnight UTC of that day.
			return Date.from(LocalDate.parse(text).atStartOfDay().toInstant(ZoneOffset.UTC));
		}
		catch (DateTimeParseException e)
		{
			// The untrimmed original text is handed on, not the trimmed copy.
			return super.fromString(value);
		}
	}
}
