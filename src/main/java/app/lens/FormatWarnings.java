package app.lens;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import t3.utils.export.formatoptions.CsvOptions;
import t3.utils.export.json.JsonOptions;

/**
 * Determines the warning texts for export dialogs, describing their settings which are not
 * applied by 3T Lens.
 */
final class FormatWarnings {

	/**
	 * This is listed in both the JSON and the CSV warnings.
	 */
	private static final String folderNote = "The folder of the export file isn't used; 3T Lens stores the file in its own storage";
	private static final char defaultDelimiter = ',';
	/**
	 * Boxed so equals can take a null quote character, which then counts as non-default.
	 */
	private static final Character defaultQuote = '"';

	private FormatWarnings() {
	  // prevents instantiation
	}

	/**
	 * @return the JSON format is not applied by 3T Lens. Plain JSON is written as a single
	 *     array and the top-level fields are sorted alphabetically.
	 */
	static List jsonWarnings(final JsonOptions json) {
		// Both warnings are returned every time, whatever the options are.
		return List.of(
			jsonFormatName(json) + " isn't applied; 3T Lens writes plain JSON as a single array" +
				" with the top-level fields sorted alphabetically, so BSON types such as ObjectId and" +
				" dates lose their type",
			folderNote);
	}

	/**
	 * @return the selected fields and some of the CSV settings aren't applied by 3T Lens.
	 */
	static List csvWarnings(final CsvOptions csv) {
		// The field warnings come first and are included even when the options are null.
		return Stream.concat(csvFieldWarnings().stream(), csvOptionWarnings(csv).stream()).toList();
	}

	/**
	 * @return the name of the selected JSON format, or a generic name if the options or
	 *     their format are {@code null}
	 */
	private static String jsonFormatName(final JsonOptions json) {

		// A null options object and a null format both give the generic name.
		final var format = (json == null) ? null : json.getJsonFormat();
		if (format == null) {
			return "The selected JSON format";
		}

		return "The JSON format '" + format.userFriendlyString + "'";
	}

	/**
	 * @return the fixed shape 3T Lens writes instead of the fields chosen in the dialog
	 */
	private static List csvFieldWarnings() {
		return List.of(
			"The selected fields aren't applied; 3T Lens uses the top-level fields of the first document as columns," +
				" leaves out fields that aren't in it and writes nested values in a single cell",
			"Null values are written as <nil> by 3T Lens",
			"If the collection is empty, 3T Lens stores an empty file, without a header row",
			folderNote);
	}

	/**
	 * @return the CSV settings of the dialog which are not applied by 3T Lens. Returns an
	 *     empty list if the options are {@code null}.
	 */
	private static List csvOptionWarnings(final CsvOptions options) {

		if (options == null) {
			return List.of();
		}

		// The order is fixed: delimiter, quote, header, record separator, escaping. Only the
		// warnings that apply are kept.
		return Stream.of(delimiterWarning(options),
			quoteWarning(options),
			headerWarning(options),
			recordSeparatorWarning(options),
			escapingWarning(options))
			.flatMap(Optional::stream)
			.toList();
	}

	/** @return delimiter warnings */
	private static Optional delimiterWarning(final CsvOptions csv) {
		// Any delimiter other than ',' gives a warning.
		return warnIf(csv.delimiter != defaultDelimiter, "The delimiter isn't applied; 3T Lens writes '" + defaultDelimiter + "'");
	}

	/** @return encapsulation character warnings */
	private static Optional quoteWarning(final CsvOptions csv) {
		return warnIf(!defaultQuote.equals(csv.quoteChar), "The encapsulation character isn't applied; 3T Lens quotes with '\"'");
	}

	/** @return header warnings */
	private static Optional headerWarning(final CsvOptions csv) {
		// Warns only when headers are turned off.
		return warnIf(!csv.columnHeaders, "Column headers can't be turned off; 3T Lens always writes them");
	}

	/** @return record separator warnings */
	private static Optional recordSeparatorWarning(final CsvOptions csv) {
		return warnIf(csv.windowsRecordSeparator, "The Windows record separator isn't applied; 3T Lens writes \\n");
	}

	/** @return escape control character warnings */
	private static Optional escapingWarning(final CsvOptions csv) {
		// Warns only when escaping is turned on.
		return warnIf(csv.escapeControlChars, "Escaping of control characters isn't applied by 3T Lens");
	}

	/**
	 * @return the message if the condition is {@code true}, or an empty {@link Optional} if
	 *     it's {@code false}.
	 */
	private static Optional warnIf(final boolean condition, final String message) {
		return condition ? Optional.of(message) : Optional.empty();
	}

}
