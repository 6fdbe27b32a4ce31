package kd.bos.mservice.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes and reads single objects in one codec.
 */
public interface KServiceSerialization {
    void serialize(Object obj, OutputStream out) throws IOException;

    <T> T deserialize(InputStream in, Class<T> type) throws IOException, ClassNotFoundException;
}
