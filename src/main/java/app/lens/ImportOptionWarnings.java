/*
 * Builds the lists of user-facing warnings for an import, one message per requested option that
 * the importer won't apply as asked. Each check yields an optional message through warnIf, and the
 * list builders flatten those in a fixed order, so warnings always appear in the same sequence.
 * Conflict actions, restore options and CSV options are checked independently, and the class keeps
 * no state. dropsExistingCollection and hasDropOption are plain yes/no queries for callers that
 * act on a drop rather than warn about it.
 */
package app.lens;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import app.utils.RestoreOptionNames;
import t3.utils.export.ColumnType;
import t3.utils.export.InsertionMode;
import t3.utils.export.formatoptions.CsvOptions;
import t3.utils.export.formatoptions.RestoreOptions;

/**
 * Warnings for import results that reflect the user's requested options.
 */
final class ImportOptionWarnings
{
  private static final String DROP_OPTION = "--drop";
  private static final String GZIP_OPTION = "--gzip";

  // Restore options that aren't reported as unapplied.
  private static final Set archiveOptions = Set.of("--archive", "--db", "--collection", "--drop");

  /**
   * The only conflict actions that produce no warning; every other non-null InsertionMode yields
   * one message in conflictActionWarnings.
   */
  private static final Set abortActions = EnumSet.of(
      InsertionMode.ABORT, InsertionMode.DROP_EXISTING_COLLECTION);

  private static final char DELIMITER = ',';
  /**
   * Boxed so it can be compared with Objects.equals; a null quoteChar differs from it and so
   * triggers the quote warning.
   */
  private static final Character QUOTE_CHAR = '"';
  /**
   * A dot, then digits, then a dot or the end, found anywhere in the name: "tags.0" and "a.12.b"
   * match, but "v.5x" does not.
   */
  private static final Pattern NUMBERED_COLUMN_PATTERN = Pattern.compile("\\.\\d+(\\.|$)");

  private ImportOptionWarnings()
  {
  }

  static List conflictActionWarnings(final InsertionMode action)
  {
    // No warning for no action, ABORT or DROP_EXISTING_COLLECTION.
    if (action == null || abortActions.contains(action))
      return List.of();
    // The action is shown through its toString, so the message names the enum constant.
    return List.of("'" + action + "' isn't applied; Quillview inserts documents as-is and"
        + " stops at the first duplicate _id");
  }

  static boolean dropsExistingCollection(final InsertionMode action)
  {
    return action == InsertionMode.DROP_EXISTING_COLLECTION;
  }

  static boolean hasDropOption(final RestoreOptions parsedOptions)
  {
    return parsedOptions.findOption(DROP_OPTION).isPresent();
  }

  static List restoreWarnings(final RestoreOptions parsedOptions)
  {
    // The gzip warning always comes before the unapplied-options warning.
    return Stream.of(gzipWarning(parsedOptions), unappliedRestoreOptionsWarning(parsedOptions))
        .flatMap(Optional::stream)
        .toList();
  }

  private static Optional gzipWarning(final RestoreOptions parsedOptions)
  {
    return warnIf(parsedOptions.findOption(GZIP_OPTION).isPresent(),
        "Compression (--gzip) isn't passed to Quillview; the import may fail if Quillview doesn't detect a compressed archive itself");
  }

  private static Optional unappliedRestoreOptionsWarning(final RestoreOptions parsedOptions)
  {
    // Options that RestoreOptionNames can't name map to null and are dropped. --gzip is left out
    // here because gzipWarning reports it, and archiveOptions are left out because they aren't
    // reported. For example, two other named options join into "--a, --b", while an empty result
    // means there is nothing to report.
    final var names = parsedOptions.allOptions().stream()
        .map(RestoreOptionNames::nameOf)
        .filter(Objects::nonNull)
        .filter(name -> !GZIP_OPTION.equals(name) && !archiveOptions.contains(name))
        .collect(Collectors.joining(", "));
    return warnIf(!names.isEmpty(), "These restore options aren't applied by Quillview: " + names);
  }

  static List csvWarnings(final CsvOptions options)
  {
    // No CSV options means no warnings.
    if (options == null)
      return List.of();

    return Stream.of(delimiterWarning(options), quoteWarning(options), headerWarning(options),
            columnWarning(options), trimWarning(options), emptyFieldWarning(options),
            stringWarning(options), nestedWarning(options), arrayWarning(options))
        .flatMap(Optional::stream)
        .toList();
  }

  private static Optional delimiterWarning(final CsvOptions options)
  {
    return warnIf(options.delimiter != DELIMITER, "The delimiter isn't applied; Quillview expects ','");
  }

  private static Optional quoteWarning(final CsvOptions options)
  {
    return warnIf(!Objects.equals(options.quoteChar, QUOTE_CHAR), "The quote character isn't applied; Quillview expects '\"'");
  }

  private static Optional headerWarning(final CsvOptions options)
  {
    // Warns when a header is expected or when at least one line is skipped.
    return warnIf(options.hasHeader || options.skipLines > 0,
        "Header and line-skipping settings aren't applied by Quillview");
  }

  private static Optional columnWarning(final CsvOptions options)
  {
    return warnIf(hasColumnOverrides(options), "Overridden or skipped columns aren't applied by Quillview");
  }

  private static Optional trimWarning(final CsvOptions options)
  {
    return warnIf(hasTrimOrUnescape(options), "Trimming and unescaping of values isn't applied by Quillview");
  }

  private static Optional stringWarning(final CsvOptions options)
  {
    return warnIf(hasNonStringTypes(options), "Quillview imports all values as strings");
  }

  private static Optional nestedWarning(final CsvOptions options)
  {
    return warnIf(hasDottedColumnNames(options),
        "Nested documents aren't inferred from dotted column names by Quillview");
  }

  private static Optional emptyFieldWarning(final CsvOptions options)
  {
    // Any strategy other than MAKE_EMPTY_STRING, including a null one, warns.
    return warnIf(options.emptyFieldStrategy != CsvOptions.EmptyFieldImportStrategy.MAKE_EMPTY_STRING,
        "Empty fields are imported as empty strings by Quillview");
  }

  private static Optional arrayWarning(final CsvOptions options)
  {
    return warnIf(hasNumberedColumnNames(options),
        "Arrays aren't detected from numbered column names (e.g. 'tags.0') by Quillview");
  }

  private static Optional warnIf(final boolean condition, final String message)
  {
    return condition ? Optional.of(message) : Optional.empty();
  }

  private static boolean hasTrimOrUnescape(final CsvOptions options)
  {
    return options.trimValues || options.unescapeValues || options.stripQuotes;
  }

  private static boolean hasColumnOverrides(final CsvOptions options)
  {
    return hasCustomColumnList(options) || hasSkippedColumns(options);
  }

  private static boolean hasCustomColumnList(final CsvOptions options)
  {
    final var overrides = options.columnOverrides;
    // An empty list, or one equal to defaultColumns, counts as no override.
    return overrides != null && !overrides.isEmpty() && !overrides.equals(options.defaultColumns);
  }

  private static boolean hasSkippedColumns(final CsvOptions options)
  {
    // Only an explicit TRUE entry counts as skipped; null and FALSE entries are ignored.
    return options.skippedColumns != null && Arrays.asList(options.skippedColumns).contains(Boolean.TRUE);
  }

  private static boolean hasNonStringTypes(final CsvOptions options)
  {
    // Null entries are ignored; a single non-STRING type is enough to warn.
    return options.columnTypes != null
        && Arrays.stream(options.columnTypes).filter(Objects::nonNull).anyMatch(type -> type != ColumnType.STRING);
  }

  private static boolean hasDottedColumnNames(final CsvOptions options)
  {
    // Skipped when nesting is turned off with noNesting.
    return !options.noNesting && anyDottedName(effectiveColumnNames(options));
  }

  private static List effectiveColumnNames(final CsvOptions options)
  {
    // A non-null override list wins even when empty, and an empty list then yields no dotted or
    // numbered names.
    return options.columnOverrides != null ? options.columnOverrides : options.defaultColumns;
  }

  private static boolean hasNumberedColumnNames(final CsvOptions options)
  {
    // Skipped when array detection is turned off with noArrays.
    return !options.noArrays && anyNumberedName(effectiveColumnNames(options));
  }

  private static boolean anyDottedName(final List columnNames)
  {
    return anyMatching(columnNames, (Predicate<String>) name -> name.indexOf('.') >= 0);
  }

  private static boolean anyNumberedName(final List columnNames)
  {
    return anyMatching(columnNames, (Predicate<String>) name -> NUMBERED_COLUMN_PATTERN.matcher(name).find());
  }

  private static boolean anyMatching(final List columnNames, final Predicate test)
  {
    // A null list gives false, and null names are skipped before the test runs.
    return columnNames != null && columnNames.stream().filter(Objects::nonNull).anyMatch(test);
  }
}
