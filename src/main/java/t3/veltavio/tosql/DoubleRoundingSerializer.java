/*
 * Gson serializer that writes a double as a JSON number rounded to ten significant digits.
 */
package t3.veltavio.tosql;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.MathContext;

class DoubleRoundingSerializer implements JsonSerializer{
    
    final SqlValue owner;

    DoubleRoundingSerializer(SqlValue owner) {
        this.owner = owner;
    }

    

    public JsonElement roundDouble(Double value, Type type,
            JsonSerializationContext context) {
        BigDecimal number = BigDecimal.valueOf(value);
        // Rounds half-up: 0.1 + 0.2, which prints as 0.30000000000000004, becomes 0.3000000000.
        number = number.round(new MathContext(10));
        return new JsonPrimitive(number);
    }

    @Override
    public JsonElement serialize(Object value, Type type,
            JsonSerializationContext context) {
        // Only Double values are accepted; any other type fails the cast.
        return roundDouble((Double) value, type, context);
    }
    
}
