/*
 * Maps each $text search language to the label shown in the combo and the code sent with the
 * search. The combo shows labels through toString. getByString turns a chosen label back into its
 * constant, and getByCode does the same for a stored code; both scan values() in declaration order
 * and return the first match.
 */
package app.utils;

/**
 * Languages of a $text search. The first entry leaves the language to the index; the others name
 * a language by its code.
 */
public enum TextLanguage
{
	DEFAULT("Default language", ""),
	DANISH("Danish", "da"),
	DUTCH("Dutch", "nl"),
	ENGLISH("English", "en"),
	FINNISH("Finnish", "fi"),
	FRENCH("French", "fr"),
	GERMAN("German", "de"),
	HUNGARIAN("Hungarian", "hu"),
	ITALIAN("Italian", "it"),
	NORWEGIAN("Norwegian", "nb"),
	PORTUGUESE("Portuguese", "pt"),
	ROMANIAN("Romanian", "ro"),
	RUSSIAN("Russian", "ru"),
	SPANISH("Spanish", "es"),
	SWEDISH("Swedish", "sv"),
	TURKISH("Turkish", "tr"),
	NONE("None", "none");

	/** The label shown in the language combo. */
	final String description;
	/**
	 * Empty for DEFAULT, so a caller can test getCode for "" to learn that no language was chosen.
	 */
	private final String code;

	TextLanguage(String description, String code)
	{
		this.description = description;
		this.code = code;
	}

	/** The value of $language; empty for the default language. */
	public String getCode()
	{
		return code;
	}

	@Override
	public String toString()
	{
		return description;
	}

	/** The language whose label is the given text, or null. */
	public static TextLanguage getByString(String text)
	{
		// equals is called on the label, so a null or unknown text matches nothing and the method
		// returns null instead of throwing.
		for (TextLanguage language : values())
			if (language.description.equals(text))
				return language;
		return null;
	}

	/** The language with the given code, or null. */
	public static TextLanguage getByCode(String code)
	{
		// A stored code of "" finds DEFAULT; a null code finds nothing and yields null.
		for (TextLanguage language : values())
			if (language.code.equals(code))
				return language;
		return null;
	}
}
