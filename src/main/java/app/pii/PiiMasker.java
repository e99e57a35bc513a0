/*
 * Masks personal data for the document viewer by scanning a whole page in one request and writing
 * labels into deep copies. maskAll runs the scan and copies every document. It then replaces each
 * finding's path in the copy at the finding's index. mask wraps one document in a list and reuses
 * maskAll. Every case where masking can't run returns the input list itself.
 */
package app.pii;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import com.studio3t.pii.scanner.CategoryFinding;
import com.studio3t.pii.scanner.Finding;
import com.studio3t.pii.scanner.ScanMode;
import com.studio3t.pii.scanner.ScanReport;
import com.studio3t.pii.scanner.ScanRequest;
import com.studio3t.pii.scanner.ScanType;

/**
 * Hides personal data in documents shown by the document viewer when viewer masking is on: every field in which
 * the scanner finds personal data shows "[EMAIL hidden]" (with the categories found) instead of its value. The
 * documents given are not changed; masked copies are returned.
 */
public final class PiiMasker {
    /** How long a viewer page waits for the scanner (loading and a free permit). */
    static final Duration MAX_WAIT = Duration.ofSeconds(5);

    private PiiMasker() {
    }

    /** The documents with personal data hidden, or the documents themselves when masking is off or can't run. */
    public static List<Document> maskAll(List<Document> documents) {
        // An empty page, or masking turned off, skips the scanner entirely.
        if (documents.isEmpty() || !ScanServices.isMaskingEnabled()) {
            return documents;
        }
        ScanReport report;
        try {
            // Document implements Map<String, Object>, so the new list holds the same documents
            // without conversion. The scan runs in FULL mode with REGEX type over all of them.
            report = ScanServices.getDefault().scan(ScanRequest.builder().data(new ArrayList<Map<String, Object>>(documents))
                    .scanMode(ScanMode.FULL).scanType(ScanType.REGEX).build(), MAX_WAIT);
        } catch (ScanAvailabilityException e) {
            Logger.warn("Personal data can't be hidden: {}", e.getReason());
            return documents;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees the interruption, then returns
            // the page unmasked.
            Thread.currentThread().interrupt();
            return documents;
        }
        List<Document> masked = new ArrayList<>(documents.size());
        for (Document document : documents) {
            // Every document is copied, whether it has findings or not, so the result lines up
            // index for index with finding.document().
            masked.add(copy(document));
        }
        for (Finding finding : report.findingsReport()) {
            replace(masked.get(finding.document()), finding.path(), label(finding.categories()));
        }
        return masked;
    }

    /** The document with personal data hidden (see {@link #maskAll(List)}). */
    public static Document mask(Document document) {
        // get(0) works on both paths, because the one-element list comes back either as itself or
        // as its masked copy.
        return maskAll(List.of(document)).get(0);
    }

    private static String label(List<CategoryFinding> categories) {
        List<String> names = new ArrayList<>();
        for (CategoryFinding category : categories) {
            names.add(category.id().name());
        }
        // Categories EMAIL and PHONE give "[EMAIL, PHONE hidden]", and an empty category list
        // gives "[ hidden]".
        return "[" + String.join(", ", names) + " hidden]";
    }

    /** Replaces the value at the JSON-pointer path (e.g. /address/street, /phones/0). */
    @SuppressWarnings("unchecked")
    private static void replace(Object root, String pointer, String value) {
        String[] tokens = pointer.substring(1).split("/", -1);
        Object node = root;
        for (int i = 0; i < tokens.length; i++) {
            // ~1 is turned into / before ~0 is turned into ~, so ~01 decodes to the key ~1; the
            // reverse order would give /.
            String token = tokens[i].replace("~1", "/").replace("~0", "~");
            boolean last = i == tokens.length - 1;
            if (node instanceof Map<?, ?> map) {
                if (last) {
                    ((Map<String, Object>) map).put(token, value);
                    return;
                }
                node = map.get(token);
            } else if (node instanceof List<?> list) {
                int index = Integer.parseInt(token);
                if (last) {
                    ((List<Object>) list).set(index, value);
                    return;
                }
                node = list.get(index);
            } else {
                // A missing key, or a scalar on the path, ends the walk with no change. A
                // non-numeric list token or an out-of-range index throws instead.
                return;
            }
        }
    }

    /** A deep copy whose nested documents and lists can be changed. */
    private static Document copy(Document document) {
        Document copy = new Document();
        document.forEach((key, value) -> copy.put(key, copyValue(value)));
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof Document d) {
            return copy(d);
        }
        if (value instanceof Map<?, ?> m) {
            Document d = new Document();
            // Plain maps become Documents with String.valueOf keys, and lists become ArrayLists,
            // so replace can call put and set on them. Other values are shared, because replace
            // only swaps them out and never changes them.
            m.forEach((k, v) -> d.put(String.valueOf(k), copyValue(v)));
            return d;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>(list.size());
            list.forEach(v -> copy.add(copyValue(v)));
            return copy;
        }
        return value;
    }
}
