/*
 * Base type for converting one Java type to and from Gson's streaming JSON. Subclasses supply
 * write and read. nullSafe wraps an adapter so that JSON null and Java null map to each other
 * without reaching the wrapped methods. toJsonTree runs write against an in-memory JsonTreeWriter
 * to produce a JsonElement tree.
 */
package json;

import java.io.IOException;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.internal.bind.JsonTreeWriter;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

public abstract class ValueAdapter<T> {
    
    public abstract void write(JsonWriter out, T value) throws IOException;
    
    public abstract T read(JsonReader in) throws IOException;

    public final ValueAdapter<T> nullSafe() {
        return new ValueAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                if (value == null) {
                    out.nullValue();
                } else {
                    ValueAdapter.this.write(out, value);
                }
            }

            @Override
            public T read(JsonReader reader) throws IOException {
                if (reader.peek() == JsonToken.NULL) {
                    // The null token must be consumed here, or the reader would still be
                    // positioned on it for the next read.
                    reader.nextNull();
                    return null;
                } else {
                    return ValueAdapter.this.read(reader);
                }
            }
        };
    }

    public final JsonElement toJsonTree(T value) {
        try {
            JsonTreeWriter jsonWriter = new JsonTreeWriter();
            write(jsonWriter, value);
            return jsonWriter.get();
        } catch (IOException e) {
            // IOException is rethrown unchecked as JsonIOException, so callers need not declare
            // it.
            throw new JsonIOException(e);
        }
    }
}
