/*
 * Turns CSV text into BSON documents following CsvOptions. init opens the source, drops the
 * configured leading lines and reads the header when there is one. processAllRecords then converts
 * each remaining record and passes it to a DocumentSink: it cleans the text, applies the
 * empty-field strategy, converts by column type or detection, and places values under possibly
 * nested names. countRecords makes its own pass over a fresh reader, so it does not disturb the
 * main parse. init calls close first, so a reader can be started again from the top.
 */
package t3.utils.export.reader;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.text.StringEscapeUtils;
import org.bson.Document;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;
import org.pmw.tinylog.Logger;

import t3.utils.command.CommandBuilder;
import t3.utils.export.ColumnType;
import t3.utils.export.ImportSource;
import t3.utils.export.formatoptions.CsvOptions;

/**
 * Reads the records of a CSV text (a file or pasted text) as documents, following the import
 * settings of {@link CsvOptions}: skipped lines, header row, column names and overrides, skipped
 * columns, column types, value clean-up, dotted names as nested fields, numbered names as arrays and
 * the empty-field strategy.
 */
public class CsvDocumentReader implements Closeable {

    private final ImportSource input;
    private final CsvOptions options;
    /**
     * Only processAllRecords increments this counter; init resets it and getRecordsRead reads it.
     */
    private final AtomicLong recordsRead = new AtomicLong(0);

    private Reader reader;
    private CSVParser parser;
    private List<String> columns = List.of();

    public CsvDocumentReader(ImportSource input, CsvOptions options) throws IOException {
        if (input == null) {
            throw new IOException("No CSV input to read");
        }
        this.input = input;
        // A null options object is replaced by a fresh default CsvOptions.
        this.options = options == null ? new CsvOptions() : options;
    }

    /**
     * Opens the input, skips the configured lines and reads the header row; its names become the
     * options' default columns.
     */
    public void init() throws IOException {
        // Closing first lets init restart from the top; the record count goes back to zero with
        // it.
        close();
        recordsRead.set(0);
        reader = openSkipped();
        // The parser reads from the reader that has already passed the skipped lines, so the
        // header is the first record after them.
        parser = format().parse(reader);
        List<String> header = new ArrayList<>();
        if (options.hasHeader) {
            var records = parser.iterator();
            if (records.hasNext()) {
                for (String name : records.next()) {
                    header.add(options.trimValues ? name.trim() : name);
                }
            }
            // With a header, its names (trimmed when trimValues is on) overwrite the shared
            // options' defaultColumns. This happens even when the input is empty, leaving an empty
            // list.
            options.defaultColumns = header;
        }
        // Names come from the overrides first, then the header, then defaultColumns, else none:
        // overrides [id, name] win over a header [a, b].
        columns = options.columnOverrides != null ? options.columnOverrides
                : options.hasHeader ? header : options.defaultColumns != null ? options.defaultColumns : List.of();
    }

    /**
     * Hands every remaining record to the sink as a document. Stops when the thread is interrupted.
     */
    public void processAllRecords(DocumentSink sink) throws IOException, InterruptedException {
        if (parser == null) {
            // A reader that was never started is initialised here, so callers may skip init.
            init();
        }
        try {
            for (CSVRecord record : parser) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("CSV reading stopped");
                }
                // With optionChecked, a record whose values are all blank is dropped and not
                // counted.
                if (options.optionChecked && allEmpty(record)) {
                    continue;
                }
                Document document = toDocument(record);
                recordsRead.incrementAndGet();
                // Each document goes through CommandBuilder.fromDocument before the sink gets it.
                // A blocking sink holds back the parse.
                sink.write(CommandBuilder.fromDocument(document));
            }
        } catch (java.io.UncheckedIOException e) {
            // The parser's iterator reports read errors as UncheckedIOException; unwrapping it
            // lets callers see the IOException.
            throw e.getCause();
        }
    }

    /** The number of records read so far by {@link #processAllRecords(DocumentSink)}. */
    public long getRecordsRead() {
        return recordsRead.get();
    }

    /**
     * Counts the data records of the input in a separate pass (header and skipped lines excluded);
     * -1 when the input can't be read.
     */
    public long countRecords() {
        // A separate reader and parser are opened, so counting never moves the parser that init
        // set up.
        try (Reader counting = openSkipped(); CSVParser counter = format().parse(counting)) {
            long count = 0;
            boolean first = true;
            for (CSVRecord record : counter) {
                // Only the first record is the header, and only when hasHeader is set; openSkipped
                // has already dropped the skipped lines.
                if (first && options.hasHeader) {
                    first = false;
                    continue;
                }
                first = false;
                if (!(options.optionChecked && allEmpty(record))) {
                    count++;
                }
            }
            return count;
        } catch (IOException | java.io.UncheckedIOException e) {
            Logger.warn(e, "Couldn't count the records of {}", input);
            // -1 marks a failed count, distinct from the 0 of an empty input.
            return -1;
        }
    }

    @Override
    public void close() {
        try {
            // Closing the parser also closes the reader beneath it; the reader is closed directly
            // only when no parser was made.
            if (parser != null) {
                parser.close();
            } else if (reader != null) {
                reader.close();
            }
        } catch (IOException e) {
            Logger.debug(e, "Closing CSV input {}", input);
        } finally {
            // Both fields are cleared even when closing fails, so processAllRecords will init
            // again rather than use a closed parser.
            parser = null;
            reader = null;
        }
    }

    private Reader openSkipped() throws IOException {
        BufferedReader lines = new BufferedReader(input.openReader());
        // skipLines counts physical lines read by readLine, not CSV records. A source with fewer
        // lines than that leaves nothing to parse.
        for (int i = 0; i < options.skipLines; i++) {
            if (lines.readLine() == null) {
                break;
            }
        }
        return lines;
    }

    private CSVFormat format() {
        // Lines with no characters at all are ignored. Lines of only delimiters still arrive as
        // records of empty values, which allEmpty handles.
        return CSVFormat.DEFAULT.builder()
                .setDelimiter(options.delimiter)
                .setQuote(options.quoteChar)
                .setIgnoreEmptyLines(true)
                .get();
    }

    private static boolean allEmpty(CSVRecord record) {
        for (String value : record) {
            // Null and whitespace-only values both count as empty.
            if (value != null && !value.isBlank()) {
                return false;
            }
        }
        return true;
    }

    private Document toDocument(CSVRecord record) {
        Document document = new Document();
        for (int i = 0; i < record.size(); i++) {
            // Skip flags are by position; positions past the end of the array are kept.
            if (options.skippedColumns != null && i < options.skippedColumns.length
                    && Boolean.TRUE.equals(options.skippedColumns[i])) {
                continue;
            }
            // A position without a name gets a one-based name: the third value, with only two
            // column names, goes under field3.
            String name = i < columns.size() && columns.get(i) != null && !columns.get(i).isEmpty()
                    ? columns.get(i) : "field" + (i + 1);
            String text = clean(record.get(i));
            // Emptiness is judged after clean, so spaces with trimValues on, or a bare pair of
            // quotes with stripQuotes on, count as empty.
            if (text.isEmpty()) {
                // EXCLUDE leaves the field out, MAKE_NULL stores null, and any other strategy
                // stores an empty string. An empty value never reaches type conversion.
                switch (options.emptyFieldStrategy) {
                    case EXCLUDE -> {
                        continue;
                    }
                    case MAKE_NULL -> put(document, name, null);
                    default -> put(document, name, "");
                }
                continue;
            }
            // Types are by position like the skip flags; a position with no type uses detection.
            ColumnType type = options.columnTypes != null && i < options.columnTypes.length ? options.columnTypes[i] : null;
            put(document, name, convert(text, type, record.getRecordNumber(), name));
        }
        return document;
    }

    private String clean(String value) {
        String text = value == null ? "" : value;
        if (options.trimValues) {
            text = text.trim();
        }
        if (options.stripQuotes && text.length() >= 2) {
            char first = text.charAt(0);
            if ((first == '"' || first == '\'') && text.charAt(text.length() - 1) == first) {
                text = text.substring(1, text.length() - 1);
            }
        }
        if (options.unescapeValues) {
            text = StringEscapeUtils.unescapeJava(text);
        }
        return text;
    }

    /** The value in the column's type; detected (number, boolean or text) when no type is set. */
    private static Object convert(String text, ColumnType type, long recordNumber, String column) {
        if (type == null) {
            return detect(text);
        }
        try {
            return switch (type) {
                case STRING -> text;
                // The numeric, boolean, date and id parsers see trimmed text, while STRING keeps
                // the cleaned text as is. A value of 3000000000 in an INT32 column fails parseInt
                // and comes back as text through the catch.
                case INT32 -> Integer.parseInt(text.trim());
                case INT64 -> Long.parseLong(text.trim());
                case DOUBLE -> Double.parseDouble(text.trim());
                case DECIMAL128 -> new Decimal128(new BigDecimal(text.trim()));
                case BOOLEAN -> parseBoolean(text.trim());
                case DATE -> parseDate(text.trim());
                case OBJECT_ID -> new ObjectId(text.trim());
                case NULL -> null;
            };
        } catch (RuntimeException e) {
            // A value that doesn't fit its column type is kept as text rather than lost.
            Logger.debug("Record {}, column {}: '{}' is not a {}; kept as text", recordNumber, column, text, type);
            return text;
        }
    }

    private static Object detect(String text) {
        // Detection accepts only true or false, in any case, as booleans. Yes, no, 1 and 0 stay
        // text or numbers here, unlike parseBoolean.
        if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
            return Boolean.parseBoolean(text);
        }
        // At most 18 digits always fits a long. Values in int range become Integer and larger ones
        // Long: 42 is an Integer, 3000000000 a Long. Nineteen or more digits fall through to the
        // next check and become a Double.
        if (text.matches("[-+]?[0-9]{1,18}")) {
            long number = Long.parseLong(text);
            return number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE ? (Object) (int) number : (Object) number;
        }
        // A decimal needs a digit after any point: 1.5, .5 and 1e3 become doubles, while 1. stays
        // text.
        if (text.matches("[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?")) {
            return Double.parseDouble(text);
        }
        return text;
    }

    private static Boolean parseBoolean(String text) {
        // Besides true and false in any case, 1 and yes mean true and 0 and no mean false.
        // Anything else throws, so convert keeps the value as text.
        if ("true".equalsIgnoreCase(text) || "1".equals(text) || "yes".equalsIgnoreCase(text)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(text) || "0".equals(text) || "no".equalsIgnoreCase(text)) {
            return Boolean.FALSE;
        }
        throw new IllegalArgumentException("not a boolean: " + text);
    }

    /** ISO dates: an instant, a date-time with or without offset (UTC), a date, or epoch milliseconds. */
    private static Date parseDate(String text) {
        // An all-digit value, optionally negative, is taken as epoch milliseconds: 0 is the epoch
        // start.
        if (text.matches("-?[0-9]+")) {
            return new Date(Long.parseLong(text));
        }
        try {
            // Forms are tried from most to least specific, and each failure falls through to the
            // next.
            return Date.from(OffsetDateTime.parse(text).toInstant());
        } catch (RuntimeException e) {
            // try the next form
        }
        try {
            return Date.from(Instant.parse(text));
        } catch (RuntimeException e) {
            // try the next form
        }
        try {
            // A date-time without an offset is taken as UTC.
            return Date.from(LocalDateTime.parse(text).toInstant(ZoneOffset.UTC));
        } catch (RuntimeException e) {
            // try the next form
        }
        // A bare date means midnight UTC. If this last form fails too, its exception reaches
        // convert, which keeps the text.
        return Date.from(LocalDate.parse(text).atStartOfDay().toInstant(ZoneOffset.UTC));
    }

    /**
     * Puts the value under the column name. Unless nesting is off, a dotted name makes nested
     * documents; unless arrays are off, a numbered part (tags.0) makes an array.
     */
    @SuppressWarnings("unchecked")
    private void put(Document document, String name, Object value) {
        // A name without a dot, or one starting with a dot, is stored flat; every name is stored
        // flat when noNesting is on.
        if (options.noNesting || name.indexOf('.') <= 0) {
            document.put(name, value);
            return;
        }
        // The -1 limit keeps trailing empty parts, so a.b. splits into a, b and an empty last
        // part.
        String[] parts = name.split("\\.", -1);
        Object container = document;
        for (int i = 0; i < parts.length; i++) {
            boolean last = i == parts.length - 1;
            // The container made for a part depends on the part after it: with arrays on, tags.0
            // makes tags a list and address.city makes address a document.
            Object child = last ? value : isIndex(parts[i + 1]) ? new ArrayList<>() : new Document();
            if (container instanceof Document parent) {
                Object existing = parent.get(parts[i]);
                // An existing list or document of the wanted kind is reused, so a.x and a.y in one
                // record fill the same nested document. A mismatch or a plain value is replaced,
                // and the last part always overwrites.
                if (!last && fits(existing, child)) {
                    child = existing;
                } else {
                    parent.put(parts[i], child);
                }
            } else {
                List<Object> list = (List<Object>) container;
                // A list is only ever reached through a part that isIndex accepted, so the index
                // is between 0 and 999999.
                int index = Integer.parseInt(parts[i]);
                // The list is padded with nulls up to the index: tags.2 on an empty list gives
                // [null, null, value].
                while (list.size() <= index) {
                    list.add(null);
                }
                Object existing = list.get(index);
                if (!last && fits(existing, child)) {
                    child = existing;
                } else {
                    list.set(index, child);
                }
            }
            // The next part works inside the value just placed or reused; after the last part the
            // loop ends.
            container = child;
        }
    }

    private boolean isIndex(String part) {
        // Up to six digits count as an index. A longer number, or noArrays on, makes an ordinary
        // document key.
        return !options.noArrays && part.matches("[0-9]{1,6}");
    }

    private static boolean fits(Object existing, Object wanted) {
        // An existing value fits only when it is a list where a list is wanted, or a document
        // where a document is wanted.
        return existing != null && Objects.equals(existing instanceof List, wanted instanceof List)
                && (existing instanceof List || existing instanceof Document);
    }
}
