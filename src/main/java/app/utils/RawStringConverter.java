/*
 * Writes each string value into JSON output exactly as given, with no quoting or escaping, through
 * the writer's raw output.
 */
package app.utils;

import org.bson.json.Converter;
import org.bson.json.StrictJsonWriter;

class RawStringConverter implements Converter<String> {

    @Override
    public void convert(final String value, final StrictJsonWriter writer) {
        writeRawString(value, writer);
    }
    
    
    public void writeRawString(final String value, final StrictJsonWriter writer){
        writer.writeRaw(value);
    }
}
