/*
 * Replaces the value at one dotted path of a BSON document according to a chosen Method. applyTo
 * splits the path, and apply walks maps and lists down to the last key, where the field is either
 * removed or handed to mask, which turns one value into its replacement. toMap and fromMap store
 * the method by its enum name, while toString shows its label.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

/**
 * One masked field of a data masking unit: the dotted path of the field and how its values are
 * replaced when documents pass through the masking.
 */
public final class FieldMask {

    /** The ways a value can be masked. */
    public enum Method {
        /**
         * Each constant carries the text that toString shows. apply never passes a REMOVE mask to
         * mask, because it drops the key instead.
         */
        NULLIFY("Set to null"),
        REDACT("Replace with ****"),
        FIXED("Replace with a fixed value"),
        HASH("Hash (SHA-256)"),
        SHUFFLE_DIGITS("Random digits"),
        REMOVE("Remove the field");

        private final String label;

        Method(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private final String path;
    private final Method method;
    private final String value;

    /**
     * A null method becomes REDACT, so getMethod never returns null and the switch in mask always
     * has a case to take. The path is not checked here; applyTo splits it later.
     */
    public FieldMask(String path, Method method, String value) {
        this.path = path;
        this.method = method == null ? Method.REDACT : method;
        this.value = value;
    }

    public String getPath() {
        return path;
    }

    public Method getMethod() {
        return method;
    }

    /** The replacement of {@link Method#FIXED}; unused by the other methods. */
    public String getValue() {
        return value;
    }

    /**
     * The masked form of a value. Digits are replaced one by one with random digits, so that a
     * phone or card number keeps its shape.
     */
    public Object mask(Object original) {
        // NULLIFY, REDACT and FIXED ignore the original, so under REDACT even a null field becomes
        // "****". HASH and SHUFFLE_DIGITS keep null as null. A hash works on String.valueOf, so
        // the number 42 and the string "42" give the same lowercase hex digest.
        switch (method) {
            case NULLIFY:
                return null;
            case REDACT:
                return "****";
            case FIXED:
                return value;
            case HASH:
                return original == null ? null : sha256(String.valueOf(original));
            case SHUFFLE_DIGITS: {
                if (original == null) {
                    return null;
                }
                // Every char that Character.isDigit accepts becomes a random ASCII digit and every
                // other char stays. For example, "+1 555-0100" keeps its plus sign, space and dash
                // in place.
                String text = String.valueOf(original);
                StringBuilder sb = new StringBuilder(text.length());
                for (char c : text.toCharArray()) {
                    sb.append(Character.isDigit(c) ? (char) ('0' + ThreadLocalRandom.current().nextInt(10)) : c);
                }
                // A Double or Float such as 12.5 comes back as a Double, for example 83.1. Any
                // other Number comes back as a Long, so an Integer 1234 becomes a Long such as
                // 8071. Text that Long.parseLong rejects, such as "1.50" from a BigDecimal, is
                // returned as a String.
                if (original instanceof Number) {
                    try {
                        return original instanceof Double || original instanceof Float
                                ? (Object) Double.parseDouble(sb.toString()) : (Object) Long.parseLong(sb.toString());
                    } catch (NumberFormatException e) {
                        return sb.toString();
                    }
                }
                return sb.toString();
            }
            default:
                return original;
        }
    }

    /**
     * Masks the field in the document (in place). The path is dotted; on the way, arrays are
     * walked into, so "items.price" masks the price of every item.
     */
    public void applyTo(org.bson.Document document) {
        apply(document, path.split("\\."), 0);
    }

    /**
     * A list is walked at the same index, so for "items.price" each element under items is checked
     * for price. Any other non-map node, or a missing key, ends the walk without a change.
     */
    private void apply(Object node, String[] parts, int index) {
        if (node instanceof java.util.List<?> list) {
            for (Object element : list) {
                apply(element, parts, index);
            }
            return;
        }
        if (!(node instanceof Map<?, ?>)) {
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) node;
        String key = parts[index];
        if (!map.containsKey(key)) {
            return;
        }
        if (index < parts.length - 1) {
            apply(map.get(key), parts, index + 1);
        } else if (method == Method.REMOVE) {
            map.remove(key);
        } else {
            Object value = map.get(key);
            // A list found at the last key is replaced by a new list in which each element is
            // masked on its own, so the array keeps its length.
            if (value instanceof java.util.List<?> values) {
                java.util.List<Object> masked = new java.util.ArrayList<>();
                for (Object element : values) {
                    masked.add(mask(element));
                }
                map.put(key, masked);
            } else {
                map.put(key, mask(value));
            }
        }
    }

    private static String sha256(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("path", path);
        map.put("method", method.name());
        map.put("value", value);
        return map;
    }

    public static FieldMask fromMap(Map<?, ?> map) {
        Object method = map.get("method");
        return new FieldMask((String) map.get("path"),
                method == null ? Method.REDACT : Method.valueOf(method.toString()), (String) map.get("value"));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FieldMask other && Objects.equals(path, other.path) && method == other.method
                && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, method, value);
    }

    @Override
    public String toString() {
        return path + ": " + method;
    }
}
