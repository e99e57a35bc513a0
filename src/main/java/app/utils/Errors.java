/*
 * Builds user-facing error text from a brief and a throwable's cause chain, using the class's
 * simple name where a message is null.
 */
package app.utils;

import com.google.common.base.Strings;

/**
 * Turns exceptions into the text shown to users.
 */
public final class Errors
{
	private Errors()
	{
	}

	/**
	 * The brief text followed by the messages of the error and its causes, one per line; causes
	 * repeating the previous message are left out. Example: ("Insert failed", e) gives
	 * "Insert failed\n\nE11000 duplicate key error".
	 */
	public static String describe(String brief, Throwable error)
	{
		StringBuilder text = new StringBuilder(Strings.nullToEmpty(brief));
		String previous = null;
		for (Throwable t = error; t != null; t = t.getCause() == t ? null : t.getCause())
		{
			String message = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
			if (message.equals(previous))
				continue;
			if (text.length() > 0)
				text.append(previous == null ? "\n\n" : "\n");
			text.append(message);
			previous = message;
		}
		return text.toString();
	}
}
