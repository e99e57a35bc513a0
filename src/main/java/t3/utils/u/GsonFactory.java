/*
 * Builds the Gson used for cloud service payloads: only @Expose fields take part, ObjectId is
 * written as a hex string and Instant as its ISO-8601 text. Both adapters are wrapped with
 * nullSafe, so JSON nulls become Java nulls, and null values are written as null without reaching
 * write or read.
 */
package t3.utils.u;

import java.io.IOException;
import java.time.Instant;

import org.bson.types.ObjectId;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

/**
 * The Gson used with the cloud services (Team Sharing): only fields marked with {@code @Expose} are
 * read and written, ObjectIds are hex strings and instants ISO-8601 strings.
 */
public final class GsonFactory {

    private GsonFactory() {
    }

    public static Gson createGson() {
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(ObjectId.class, new ObjectIdAdapter().nullSafe())
                .registerTypeAdapter(Instant.class, new InstantAdapter().nullSafe())
                .create();
    }

    private static final class ObjectIdAdapter extends TypeAdapter<ObjectId> {
        @Override
        public void write(JsonWriter out, ObjectId value) throws IOException {
            out.value(value.toHexString());
        }

        @Override
        public ObjectId read(JsonReader in) throws IOException {
            // Besides a plain hex string, an object is accepted and read field by field. Only $oid
            // is used and other fields are skipped, so an object without it yields null.
            if (in.peek() == JsonToken.BEGIN_OBJECT) {
                // extended JSON {"$oid": "..."}
                in.beginObject();
                ObjectId id = null;
                while (in.hasNext()) {
                    String name = in.nextName();
                    if ("$oid".equals(name)) {
                        id = new ObjectId(in.nextString());
                    } else {
                        in.skipValue();
                    }
                }
                in.endObject();
                return id;
            }
            // A string that is not a valid 24-digit hex id makes the ObjectId constructor throw
            // IllegalArgumentException.
            return new ObjectId(in.nextString());
        }
    }

    private static final class InstantAdapter extends TypeAdapter<Instant> {
        @Override
        public void write(JsonWriter out, Instant value) throws IOException {
            out.value(value.toString());
        }

        @Override
        public Instant read(JsonReader in) throws IOException {
            // Instant.parse accepts the form toString writes, so written values read back
            // unchanged; other text throws DateTimeParseException.
            return Instant.parse(in.nextString());
        }
    }
}
