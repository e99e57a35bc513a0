/*
 * Static helpers for user-facing text. Lookups go through a message bundle that is loaded once,
 * lazily, and texts missing from it are shown as given. The rest is pure formatting: English
 * plurals, counts, numbers, byte sizes, dates, "or" lists, truncation and match offsets. loadText
 * and saveText read and write whole files, defaulting to UTF-8.
 */
package app.utils;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Pair;
import org.pmw.tinylog.Logger;

/**
 * Text helpers for what the user sees: message lookup, plurals, counts, sizes, dates, lists,
 * truncation, plus reading and writing text files in a chosen encoding.
 */
public final class Localizer {

    /** Optional message bundle; texts without an entry are shown as they are. */
    private static final String BUNDLE = "t3/utils/i18n/messages";

    /**
     * This stays null when the bundle can't be found. Read it only through bundle().
     */
    private static ResourceBundle bundle;
    /**
     * This is set before the load is tried, so a missing bundle is looked up once and never
     * retried.
     */
    private static boolean bundleLoaded;

    private Localizer() {
    }

    /**
     * synchronized so concurrent first calls load the bundle once.
     */
    private static synchronized ResourceBundle bundle() {
        if (!bundleLoaded) {
            bundleLoaded = true;
            try {
                bundle = ResourceBundle.getBundle(BUNDLE, Locale.getDefault());
            } catch (MissingResourceException e) {
                Logger.debug("No message bundle " + BUNDLE + "; texts are shown untranslated.");
            }
        }
        return bundle;
    }

    /**
     * The display text for a key or text: its entry in the message bundle, else the text itself
     * ("" for null).
     */
    public static String get(String key) {
        if (key == null) {
            return "";
        }
        final ResourceBundle messages = bundle();
        // containsKey also searches the bundle's parent bundles. A key without an entry falls
        // through and is shown as typed.
        if (messages != null && messages.containsKey(key)) {
            return messages.getString(key);
        }
        return key;
    }

    /**
     * Same lookup as get.
     */
    public static String localize(String text) {
        return get(text);
    }

    /**
     * Same lookup as get.
     */
    public static String translate(String text) {
        return get(text);
    }

    public static String emptyIfNull(String text) {
        return text == null ? "" : text;
    }

    /**
     * Cuts the text to at most maxLength characters, ending it with "..." when cut.
     */
    public static String truncate(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        // abbreviate needs a width of at least 4 (one character plus "..."), so smaller limits are
        // raised to 4. For example, "abcdefgh" with 5 gives "ab...", and with 2 gives "a...".
        return StringUtils.abbreviate(text, Math.max(4, maxLength));
    }

    /**
     * Start (inclusive) and end (exclusive) offsets of every occurrence of query in text,
     * overlapping occurrences included.
     */
    public static List<Pair<Integer, Integer>> findOccurrences(String text, String query) {
        final List<Pair<Integer, Integer>> hits = new ArrayList<>();
        if (StringUtils.isEmpty(text) || StringUtils.isEmpty(query)) {
            return hits;
        }
        int index = text.indexOf(query);
        while (index >= 0) {
            hits.add(new Pair<>(index, index + query.length()));
            // Searching again from index + 1, not from the end of the hit, finds overlaps: "aaa"
            // and "aa" give (0,2) and (1,3).
            index = text.indexOf(query, index + 1);
        }
        return hits;
    }

    /**
     * English plural of a noun: "index" -> "indexes", "entry" -> "entries", "user" -> "users".
     */
    public static String plural(String noun) {
        if (StringUtils.isEmpty(noun)) {
            return noun;
        }
        final String lower = noun.toLowerCase(Locale.ROOT);
        // A y after a consonant becomes ies, while "key" becomes "keys". An uppercase Y gets "IES"
        // ("ENTRY" becomes "ENTRIES"). The length check protects charAt(length - 2), and a lone
        // "y" becomes "ys".
        if (lower.endsWith("y") && noun.length() > 1 && "aeiou".indexOf(lower.charAt(lower.length() - 2)) < 0) {
            return noun.substring(0, noun.length() - 1) + (Character.isUpperCase(noun.charAt(noun.length() - 1)) ? "IES" : "ies");
        }
        // "box" becomes "boxes", "status" becomes "statuses", and "match" becomes "matches".
        if (lower.endsWith("s") || lower.endsWith("x") || lower.endsWith("ch") || lower.endsWith("sh")) {
            return noun + "es";
        }
        return noun + "s";
    }

    /**
     * The noun as is for a count of 1, its plural for any other count (0 included).
     */
    public static String plural(String noun, int count) {
        return count == 1 ? noun : plural(noun);
    }

    public static String pluralize(String noun, int count) {
        return plural(noun, count);
    }

    /**
     * The long overload, for counts beyond int.
     */
    public static String pluralize(String noun, long count) {
        return count == 1 ? noun : plural(noun);
    }

    /**
     * many chooses the plural without a count.
     */
    public static String pluralize(String noun, boolean many) {
        return many ? plural(noun) : noun;
    }

    /**
     * "1 server", "3 databases".
     */
    public static String formatCount(Integer count, String noun) {
        // A null count reads as 0, giving e.g. "0 servers".
        final int value = count == null ? 0 : count;
        return value + " " + plural(noun, value);
    }

    /**
     * A number without needless decimals ("-180", "2.5"); "" for null.
     */
    public static String format(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
            final double d = ((Number) value).doubleValue();
            // BigDecimal can't parse "NaN" or "Infinity", so those keep Double's text.
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return String.valueOf(d);
            }
            // Going through toString keeps the shown digits, e.g. 2.50 gives "2.5" and -180.0
            // gives "-180". toPlainString avoids exponents, so 1.0E10 gives "10000000000". Integer
            // and Long skip this branch.
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(value);
    }

    /**
     * A byte count for people: "512 bytes", "1.4 MB", "2.0 GB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " bytes";
        }
        final String[] units = {"KB", "MB", "GB", "TB", "PB", "EB"};
        double value = bytes;
        int unit = -1;
        // The loop divides until the value is below 1024 or the unit is EB. For 1468006 bytes:
        // 1433.6 KB, then 1.4 MB. 1024 gives "1.0 KB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.ROOT keeps '.' as the decimal separator in every locale.
        return String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
    }

    /**
     * A date in the medium style of the user's locale, e.g. "Mar 4, 2025"; accepts Date and the
     * java.time date types.
     */
    public static String formatDate(Object date) {
        if (date == null) {
            return "";
        }
        final LocalDate local;
        if (date instanceof Date d) {
            // Date and Instant are placed in the system zone to find the day. The other types keep
            // their own calendar date without any zone conversion.
            local = d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        } else if (date instanceof Instant i) {
            local = i.atZone(ZoneId.systemDefault()).toLocalDate();
        } else if (date instanceof LocalDate d) {
            local = d;
        } else if (date instanceof LocalDateTime d) {
            local = d.toLocalDate();
        } else if (date instanceof ZonedDateTime d) {
            local = d.toLocalDate();
        } else if (date instanceof OffsetDateTime d) {
            local = d.toLocalDate();
        } else {
            // Unsupported types fall back to their toString.
            return String.valueOf(date);
        }
        return DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(Locale.getDefault()).format(local);
    }

    /**
     * "A", "A or B", "A, B or C".
     */
    public static <T> String joinWithOr(Collection<T> items, Function<T, String> toText) {
        final List<String> texts = items.stream().map(toText).collect(Collectors.toList());
        if (texts.size() <= 1) {
            // An empty collection gives "".
            return texts.isEmpty() ? "" : texts.get(0);
        }
        return String.join(", ", texts.subList(0, texts.size() - 1)) + " or " + texts.get(texts.size() - 1);
    }

    /**
     * The whole text file, decoded with the named charset (UTF-8 when blank).
     */
    public static String loadText(String path, String encoding) throws IOException {
        // Files.readString fails on bytes invalid in the charset, and an unknown charset name
        // throws.
        return Files.readString(Path.of(path), charset(encoding));
    }

    /**
     * Writes the text to the file, encoded with the named charset (UTF-8 when blank).
     */
    public static void saveText(String path, String text, String encoding) throws IOException {
        // A null text writes an empty file. An existing file is replaced by default.
        Files.writeString(Path.of(path), emptyIfNull(text), charset(encoding));
    }

    private static Charset charset(String encoding) {
        return StringUtils.isBlank(encoding) ? StandardCharsets.UTF_8 : Charset.forName(encoding);
    }
}
