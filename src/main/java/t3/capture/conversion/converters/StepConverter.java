/*
 * Defines how undo steps are built: subclasses pick a kind in toStep, and convert applies toStep
 * to each document in order. documentStep saves the whole document for insert or replace;
 * fieldsStep saves only chosen dotted paths, found with hasPath and read with getPath.
 * projectedPaths and arrayPath derive those paths from the request's projection.
 */
package t3.capture.conversion.converters;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bson.Document;

import t3.capture.CaptureRequest;

/**
 * Turns documents read before a change into the steps that undo it. A step names the document's
 * _id and how to restore it: "insert" the saved document again (after a delete), "replace" the
 * document with the saved one, or put back only the saved "fields" (each path saved is set again,
 * each path that was missing is removed).
 */
public abstract class StepConverter {

    public static final String ID = "_id";
    public static final String KIND = "kind";
    public static final String BEFORE = "before";
    public static final String FIELDS = "fields";

    /**
     * The three values of the KIND entry; SET_FIELDS is the same string as the FIELDS key name.
     */
    public static final String INSERT = "insert";
    public static final String REPLACE = "replace";
    public static final String SET_FIELDS = "fields";

    protected final CaptureRequest request;

    protected StepConverter(CaptureRequest request) {
        this.request = request;
    }

    /**
     * One step per document that has an _id; documents without one cannot be restored and are
     * passed on without it, so the repository counts them as skipped.
     */
    public List<Document> convert(List<?> documents) {
        // Each element is cast to Document, so a list holding anything else throws
        // ClassCastException; the result keeps the input's size and order.
        List<Document> steps = new ArrayList<>(documents.size());
        for (Object document : documents) {
            steps.add(toStep((Document) document));
        }
        return steps;
    }

    protected abstract Document toStep(Document document);

    protected static Document documentStep(Document document, String kind) {
        Document step = new Document();
        // The _id is lifted to the top of the step only when present; BEFORE still holds the whole
        // document.
        if (document.containsKey(ID)) {
            step.append(ID, document.get(ID));
        }
        return step.append(KIND, kind).append(BEFORE, document);
    }

    /**
     * A step restoring only the given paths; the saved document holds the values they had, and a
     * path it lacks did not exist.
     */
    protected static Document fieldsStep(Document document, Set<String> paths) {
        // Values go under their dotted path as one flat key: {_id:1, a:{b:5}} with paths a.b and c
        // gives before {_id:1, "a.b":5} and fields [a.b, c], so c is removed on restore.
        Document before = new Document();
        if (document.containsKey(ID)) {
            before.append(ID, document.get(ID));
        }
        for (String path : paths) {
            // hasPath comes first because getPath returns null both for a stored null and for a
            // missing path.
            if (hasPath(document, path)) {
                before.append(path, getPath(document, path));
            }
        }
        Document step = new Document();
        if (document.containsKey(ID)) {
            step.append(ID, document.get(ID));
        }
        return step.append(KIND, SET_FIELDS).append(BEFORE, before).append(FIELDS, new ArrayList<>(paths));
    }

    /**
     * The fields the change touches, as the request's projection names them; empty when the
     * request has none.
     */
    protected Set<String> projectedPaths() {
        Optional<?> projection = request.getProjection();
        Set<String> paths = new LinkedHashSet<>();
        // A projection that is absent or not a Map yields no paths, which fieldsOrDocument turns
        // into a whole-document replace.
        if (projection.isPresent() && projection.get() instanceof Map<?, ?> map) {
            for (Object key : map.keySet()) {
                // _id is skipped because every step already saves it.
                if (!ID.equals(key)) {
                    paths.add(String.valueOf(key));
                }
            }
        }
        return paths;
    }

    /**
     * Restores the projected fields when the request names them, the whole document otherwise.
     */
    protected Document fieldsOrDocument(Document document, Set<String> paths) {
        return paths.isEmpty() ? documentStep(document, REPLACE) : fieldsStep(document, paths);
    }

    public static boolean hasPath(Document document, String path) {
        Object current = document;
        // Each dot-separated part is used as a map key or, when all digits, a list index; for
        // {tags:[x,y]}, "tags.1" is true while "tags.2" and "tags.x" are false.
        for (String part : path.split("\\.")) {
            if (current instanceof Map<?, ?> map) {
                // containsKey rather than get, so a key holding null still counts as present.
                if (!map.containsKey(part)) {
                    return false;
                }
                current = map.get(part);
            } else if (current instanceof List<?> list && isIndex(part)) {
                int index = Integer.parseInt(part);
                if (index >= list.size()) {
                    return false;
                }
                current = list.get(index);
            } else {
                return false;
            }
        }
        return true;
    }

    public static Object getPath(Document document, String path) {
        Object current = document;
        for (String part : path.split("\\.")) {
            if (current instanceof Map<?, ?> map) {
                current = map.get(part);
            } else if (current instanceof List<?> list && isIndex(part) && Integer.parseInt(part) < list.size()) {
                current = list.get(Integer.parseInt(part));
            } else {
                return null;
            }
        }
        return current;
    }

    static boolean isIndex(String part) {
        // Only digits count, so "-1" and "" are not indexes.
        return !part.isEmpty() && part.chars().allMatch(Character::isDigit);
    }

    /**
     * The array holding an element path: "tags.2" gives "tags"; a path without index is kept.
     */
    static String arrayPath(String path) {
        String[] parts = path.split("\\.");
        int end = parts.length;
        // end > 1 keeps at least the first part: "a.1.2" gives "a", and "0.1" gives "0".
        while (end > 1 && isIndex(parts[end - 1])) {
            end--;
        }
        return String.join(".", java.util.Arrays.copyOf(parts, end));
    }
}
