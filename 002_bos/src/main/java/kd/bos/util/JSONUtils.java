package kd.bos.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON reading and writing.
 */
public class JSONUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String toString(Object o) throws IOException {
        return MAPPER.writeValueAsString(o);
    }

    public static <T> T cast(String json, Class<T> cls) throws IOException {
        return MAPPER.readValue(json, cls);
    }

    /**
     * Reads a generic type: {@code cast(text, ArrayList.class, HashMap.class)} gives a list of maps.
     */
    public static <T> T cast(String json, Class<T> cls, Class<?>... elementClasses) throws IOException {
        return MAPPER.readValue(json, MAPPER.getTypeFactory().constructParametricType(cls, elementClasses));
    }
}
