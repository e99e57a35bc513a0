/*
 * Converts a Gson tree recursively into values for a BSON Document. JSON null and a null element
 * become null, objects and arrays are rebuilt entry by entry, and each number takes the narrowest
 * type that holds it exactly.
 */
package t3.utils.json;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Gson values as document values: objects become Documents, arrays Lists, numbers Integer, Long
 * or Double (BigDecimal when neither fits exactly).
 */
public final class JsonValues {

    private JsonValues() {
    }

    public static Object toValue(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element instanceof JsonObject object) {
            Document document = new Document();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                document.put(entry.getKey(), toValue(entry.getValue()));
            }
            return document;
        }
        if (element instanceof JsonArray array) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : array) {
                list.add(toValue(item));
            }
            return list;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            // Goes through BigDecimal so that the exact written value is tested: 2.0 becomes
            // Integer 2, 3000000000 becomes Long, and 1.5 falls through to the double step.
            BigDecimal number = primitive.getAsBigDecimal();
            try {
                return number.intValueExact();
            } catch (ArithmeticException e) {
                // not an int
            }
            try {
                return number.longValueExact();
            } catch (ArithmeticException e) {
                // not a long
            }
            double asDouble = number.doubleValue();
            // The double is kept only when it converts back to the same value, as 0.1 does; a
            // decimal with more digits than a double holds stays a BigDecimal.
            return BigDecimal.valueOf(asDouble).compareTo(number) == 0 ? (Object) asDouble : number;
        }
        return primitive.getAsString();
    }
}
