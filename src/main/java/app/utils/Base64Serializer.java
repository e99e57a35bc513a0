/*
 * Turns a Serializable object into a Base64 string through Java object serialization, and turns
 * such a string back into an object. serialize writes the object graph into an in-memory buffer
 * and encodes the bytes. deserialize decodes the string and reads one object back. Both log an I/O
 * or class-lookup failure and return null instead of throwing, so callers must treat null as
 * failure.
 */
package app.utils;

import com.oracle.truffle.js.runtime.SuppressFBWarnings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;

import org.pmw.tinylog.Logger;

public class Base64Serializer {

    /**
     * The basic Base64 alphabet with no line breaks. The decoder must use the same alphabet for
     * strings made by serialize to decode.
     */
    private static final Base64.Encoder encoder = Base64.getEncoder();
    private static final Base64.Decoder decoder = Base64.getDecoder();

    public static String serialize(Serializable o) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream;
        try {
            objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(o);
        } catch (IOException e) {
            Logger.error(e);
            // A failed write yields null, not a partial string.
            return null;
        }

        return encoder.encodeToString(byteArrayOutputStream.toByteArray());
    }

    @SuppressFBWarnings(value = "OBJECT_DESERIALIZATION", justification = "Object deserialization is only used for error reporting")
    public static Object deserialize(String base64String) {
        // A null string gives null, the same result as a failed serialize.
        if (base64String == null) {
            return null;
        }

        // A malformed Base64 string makes decode throw IllegalArgumentException, which is not
        // caught here and reaches the caller.
        byte[] arr = decoder.decode(base64String);

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(arr);
        ObjectInputStream objectInputStream;
        try {
            objectInputStream = new ObjectInputStream(byteArrayInputStream);
            // Only the first object in the stream is read; the caller must cast it.
            return objectInputStream.readObject();
        } catch (IOException | ClassNotFoundException e) {
            Logger.error(e);
            return null;
        }
    }
}
