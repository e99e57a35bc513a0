package com.studio3t.pii.scanner;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Stand-in for the maker's PII scanner library (which can't be had here): a small pure-Java scanner that walks each
 * document of a {@link ScanRequest} and reports, per field (as a JSON-pointer path), the categories of personal data
 * found in its value by regular expressions, with checksums for card numbers (Luhn) and IBANs (mod 97). It has no
 * native library. Instances are immutable and safe for concurrent scans.
 */
public final class PiiScanner {
    private static final String ENGINE_VERSION = "regex-1.0";

    private final Map<Category, Pattern> patterns;

    private PiiScanner(Map<Category, Pattern> patterns) {
        this.patterns = patterns;
    }

    /** Loads the scanner: compiles its patterns. */
    public static PiiScanner load() throws PiiScannerUnavailableException {
        try {
            Map<Category, Pattern> patterns = new EnumMap<>(Category.class);
            patterns.put(Category.EMAIL, Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}"));
            patterns.put(Category.PHONE, Pattern.compile(
                    "(?<![\\w+])(?:\\+\\d{1,3}[ .-]?(?:\\(?\\d{1,4}\\)?[ .-]?){1,4}\\d{2,4}|\\(?\\d{3}\\)?[ .-]\\d{3}[ .-]\\d{4})(?!\\w)"));
            patterns.put(Category.CREDIT_CARD, Pattern.compile("(?<![\\d-])(?:\\d[ -]?){12,18}\\d(?![\\d-])"));
            patterns.put(Category.SSN, Pattern.compile("(?<![\\d-])(?!000|666|9\\d\\d)\\d{3}-(?!00)\\d{2}-(?!0000)\\d{4}(?![\\d-])"));
            patterns.put(Category.IBAN, Pattern.compile("\\b[A-Z]{2}\\d{2}(?: ?[A-Z0-9]{4}){2,7}(?: ?[A-Z0-9]{1,3})?\\b"));
            patterns.put(Category.IP_ADDRESS, Pattern.compile(
                    "(?<![\\d.])(?:(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(?![\\d.])"));
            return new PiiScanner(patterns);
        } catch (PatternSyntaxException e) {
            throw new PiiScannerUnavailableException(PiiScannerUnavailableException.Reason.INITIALISATION_FAILED,
                    "Scanner patterns failed to compile", e);
        }
    }

    public EngineInfo engineInfo() {
        return new EngineInfo(ENGINE_VERSION);
    }

    /** The native library in use; this pure-Java scanner has none. */
    public Optional<Path> nativeLibraryPath() {
        return Optional.empty();
    }

    /** Scans every document of the request and reports the fields holding personal data. */
    public ScanReport scan(ScanRequest request) {
        if (request == null) {
            throw new PiiScanException(PiiScanException.Kind.INVALID_REQUEST, "request is null");
        }
        List<Finding> findings = new ArrayList<>();
        int[] fields = {0};
        List<Map<String, Object>> documents = request.data();
        for (int i = 0; i < documents.size(); i++) {
            Map<String, Object> document = documents.get(i);
            if (document == null) {
                throw new PiiScanException(PiiScanException.Kind.INVALID_REQUEST, "document " + i + " is null");
            }
            walk(i, "", document, findings, fields);
        }
        return new ScanReport(List.copyOf(findings), documents.size(), fields[0]);
    }

    private void walk(int doc, String path, Object value, List<Finding> findings, int[] fields) {
        if (value instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                walk(doc, path + "/" + escape(String.valueOf(e.getKey())), e.getValue(), findings, fields);
            }
        } else if (value instanceof List<?> list) {
            for (int i = 0; i < list.size(); i++) {
                walk(doc, path + "/" + i, list.get(i), findings, fields);
            }
        } else if (value instanceof Object[] array) {
            for (int i = 0; i < array.length; i++) {
                walk(doc, path + "/" + i, array[i], findings, fields);
            }
        } else if (value instanceof CharSequence || value instanceof Number) {
            fields[0]++;
            List<CategoryFinding> categories = scanText(value.toString());
            if (!categories.isEmpty()) {
                findings.add(new Finding(doc, path, categories));
            }
        }
    }

    /** Categories found in one text value, in category order, with their match counts. */
    List<CategoryFinding> scanText(String text) {
        List<CategoryFinding> found = new ArrayList<>();
        for (Map.Entry<Category, Pattern> e : patterns.entrySet()) {
            Matcher m = e.getValue().matcher(text);
            int count = 0;
            while (m.find()) {
                if (accept(e.getKey(), m.group())) {
                    count++;
                }
            }
            if (count > 0) {
                found.add(new CategoryFinding(e.getKey(), count));
            }
        }
        return found;
    }

    private static boolean accept(Category category, String match) {
        String digits = match.replaceAll("\\D", "");
        return switch (category) {
            case PHONE -> digits.length() >= 7 && digits.length() <= 15;
            case CREDIT_CARD -> digits.length() >= 13 && digits.length() <= 19 && luhn(digits);
            case IBAN -> ibanChecksum(match.replace(" ", ""));
            default -> true;
        };
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        boolean dbl = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            if (dbl) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            dbl = !dbl;
        }
        return sum % 10 == 0;
    }

    private static boolean ibanChecksum(String iban) {
        if (iban.length() < 15 || iban.length() > 34) {
            return false;
        }
        String rearranged = iban.substring(4) + iban.substring(0, 4);
        int remainder = 0;
        for (char c : rearranged.toCharArray()) {
            int v = Character.isDigit(c) ? c - '0' : c - 'A' + 10;
            remainder = (v > 9 ? remainder * 100 + v : remainder * 10 + v) % 97;
        }
        return remainder == 1;
    }

    /** JSON-pointer escaping of one reference token (RFC 6901). */
    private static String escape(String token) {
        return token.replace("~", "~0").replace("/", "~1");
    }
}
