package app.lens;

/**
 * A text file format, JSON or CSV.
 */
public enum TextFormat {

	/**
	 * There is no BSON constant here; BSON exists only in SaveFormat.
	 */
	JSON,

	CSV

}
