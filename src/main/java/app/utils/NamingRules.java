/*
 * Checks database, collection and file names. Name checks return every problem found as a message,
 * so an empty list means the name passes. File-name rules depend on Platform.isWindows().
 * Namespace length is checked separately and returns an Optional message.
 */
package app.utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import app.utils.connman.Connection;

/**
 * Naming rules: which database, collection and file names MongoDB and the operating system accept,
 * reported as readable messages (an empty list means the name is fine).
 */
public final class NamingRules
{
	/** Characters MongoDB refuses in database names. */
	private static final String DATABASE_INVALID_CHARS = "/\\. \"$*<>:|?";
	/** Longest database name, in bytes. */
	private static final int MAX_DATABASE_NAME_BYTES = 63;
	/** Longest namespace ("database.collection"), in bytes. */
	private static final int MAX_NAMESPACE_BYTES = 255;
	/** Characters no file name may contain on Windows. */
	private static final String WINDOWS_FILE_INVALID_CHARS = "<>:\"/\\|?*";
	/** Characters no file name may contain elsewhere. */
	private static final String POSIX_FILE_INVALID_CHARS = "/";
	/**
	 * Entries are uppercase, and candidates are uppercased before lookup.
	 */
	private static final Set<String> WINDOWS_RESERVED_NAMES = Set.of("CON", "PRN", "AUX", "NUL",
			"COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
			"LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9");

	private NamingRules()
	{
	}

	// ---------------------------------------------------------------------------------------------
	// File names
	// ---------------------------------------------------------------------------------------------

	/** The characters a file name can't contain on this platform. */
	public static String getInvalidCharacters()
	{
		return Platform.isWindows() ? WINDOWS_FILE_INVALID_CHARS : POSIX_FILE_INVALID_CHARS;
	}

	/** Whether the text holds a character a file name can't contain (or a control character). */
	public static boolean containsInvalidChars(String text)
	{
		if (text == null)
			return false;
		final String invalid = getInvalidCharacters();
		for (int i = 0; i < text.length(); i++)
		{
			final char c = text.charAt(i);
			// Control characters below 32 fail on every platform.
			if (c < 32 || invalid.indexOf(c) >= 0)
				return true;
		}
		return false;
	}

	/**
	 * Whether a path segment of the text is a name Windows reserves for devices (CON, NUL, COM1...),
	 * with or without an extension. Always false on other platforms.
	 */
	public static boolean containsReservedName(String text)
	{
		if (text == null || !Platform.isWindows())
			return false;
		// Segments are split on both slashes. The part before the first dot is trimmed and
		// uppercased, so "nul.txt" and "con .log" match, while "console" does not.
		for (String segment : text.split("[\\\\/]"))
		{
			final int dot = segment.indexOf('.');
			final String base = (dot >= 0 ? segment.substring(0, dot) : segment).trim().toUpperCase(Locale.ROOT);
			if (WINDOWS_RESERVED_NAMES.contains(base))
				return true;
		}
		return false;
	}

	// ---------------------------------------------------------------------------------------------
	// Database and collection names
	// ---------------------------------------------------------------------------------------------

	public static List<String> validateDatabaseName(String name)
	{
		return validateDatabaseName(name, null);
	}

	/**
	 * The problems of a database name; what names the database in the messages ("target") may be
	 * null.
	 */
	public static List<String> validateDatabaseName(String name, String what)
	{
		// With what "target", messages say "target database".
		final String subject = subject(what, "database");
		final List<String> errors = new ArrayList<>();
		if (name == null || name.isEmpty())
		{
			errors.add("The " + subject + " name can't be empty.");
			return errors;
		}
		final StringBuilder found = new StringBuilder();
		for (int i = 0; i < name.length(); i++)
		{
			final char c = name.charAt(i);
			// A NUL character is shown as \0. A space is shown as "(space)".
			if (c == 0)
				found.append("\\0");
			else if (DATABASE_INVALID_CHARS.indexOf(c) >= 0 && found.indexOf(String.valueOf(c)) < 0)
				found.append(c == ' ' ? "(space)" : String.valueOf(c));
		}
		if (found.length() > 0)
			errors.add("The " + subject + " name can't contain these characters: " + found);
		// The limit counts UTF-8 bytes, so each ä counts 2. 63 ASCII characters pass, and 64 fail.
		if (name.getBytes(StandardCharsets.UTF_8).length > MAX_DATABASE_NAME_BYTES)
			errors.add("The " + subject + " name can't be longer than " + MAX_DATABASE_NAME_BYTES + " bytes.");
		return errors;
	}

	public static List<String> validateCollectionName(String name)
	{
		return validateCollectionName(name, null);
	}

	/**
	 * The problems of a collection name; what names the collection in the messages ("target") may
	 * be null.
	 */
	public static List<String> validateCollectionName(String name, String what)
	{
		final String subject = subject(what, "collection");
		final List<String> errors = new ArrayList<>();
		if (name == null || name.isEmpty())
		{
			errors.add("The " + subject + " name can't be empty.");
			// An empty name stops after one message. Otherwise every rule below is checked, and
			// all its messages are returned.
			return errors;
		}
		if (name.indexOf('$') >= 0)
			errors.add("The " + subject + " name can't contain '$'.");
		if (name.indexOf('\0') >= 0)
			errors.add("The " + subject + " name can't contain the null character.");
		if (name.startsWith("system."))
			errors.add("The " + subject + " name can't start with 'system.'.");
		if (name.startsWith(".") || name.endsWith("."))
			errors.add("The " + subject + " name can't start or end with '.'.");
		return errors;
	}

	/**
	 * Checks that "database.collection" fits the server's namespace limit; the message when it
	 * doesn't.
	 */
	public static Optional<String> validateCollectionPath(Connection connection, String database, String collection)
	{
		return validateNamespace(connection, database, collection);
	}

	/**
	 * Checks that "database.collection" fits the server's namespace limit; the message when it
	 * doesn't.
	 */
	public static Optional<String> validateNamespace(Connection connection, String database, String collection)
	{
		// A missing part yields no message here; the name checks report it instead.
		if (database == null || collection == null)
			return Optional.empty();
		// The length is in UTF-8 bytes with the dot included, e.g. "db" and "c" give 4.
		final int length = (database + "." + collection).getBytes(StandardCharsets.UTF_8).length;
		if (length > MAX_NAMESPACE_BYTES)
			return Optional.of("The namespace '" + database + "." + collection + "' is " + length
					+ " bytes long; at most " + MAX_NAMESPACE_BYTES + " are allowed.");
		return Optional.empty();
	}

	/** The problems of a collection name, one per line (for input dialogs). */
	public static List<String> toLines(String name)
	{
		// The same messages as validateCollectionName with the default subject.
		return validateCollectionName(name);
	}

	/** The problems of a collection or view name. */
	public static List<String> convert(String name)
	{
		// The same messages as validateCollectionName with the default subject.
		return validateCollectionName(name);
	}

	private static String subject(String what, String kind)
	{
		return what == null || what.isBlank() ? kind : what + " " + kind;
	}
}
