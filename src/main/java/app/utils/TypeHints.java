package app.utils;

/**
 * Whether rendered JSON carries comments naming value types that the format cannot express.
 */
public enum TypeHints
{
	/** No type comments. */
	NONE,
	/** A comment after each value whose type the format loses. */
	COMMENTS
}
