/*
 * Hands out a serializer for each codec type. A null or empty type, or "java", maps to one shared
 * plain Java-serialization instance. Any other name is looked up once among Dubbo's Serialization
 * extensions, wrapped, and cached in a concurrent map. Callers use isBinarySerialization to choose
 * between the binary path and a codec path, and getSerializer to write or read a single object.
 */
package kd.bos.mservice.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.common.serialize.ObjectOutput;
import com.alibaba.dubbo.common.serialize.Serialization;

/**
 * The serializers by codec type. No type (or "java") is the binary codec: plain Java serialization of whole objects.
 * Any other type names one of Dubbo's serializations, e.g. "hessian2".
 */
public class KServiceSerializationFactory {
    private static final String JAVA = "java";
    private static final KServiceSerialization JAVA_SERIALIZATION = new JavaSerialization();
    private static final Map<String, KServiceSerialization> serializations = new ConcurrentHashMap<>();

    public static boolean isBinarySerialization(String codecType) {
        return codecType == null || codecType.isEmpty() || JAVA.equals(codecType);
    }

    public static KServiceSerialization getSerializer(String codecType) {
        if (isBinarySerialization(codecType)) {
            return JAVA_SERIALIZATION;
        }
        // computeIfAbsent on a ConcurrentHashMap runs the extension lookup at most once per name,
        // so asking twice for "hessian2" returns the same wrapper.
        return serializations.computeIfAbsent(codecType, type -> new DubboSerialization(
                ExtensionLoader.getExtensionLoader(Serialization.class).getExtension(type)));
    }

    private static class JavaSerialization implements KServiceSerialization {
        @Override
        public void serialize(Object obj, OutputStream out) throws IOException {
            // Each call opens a new ObjectOutputStream, which writes its own stream header, so the
            // reader must open a matching ObjectInputStream at that point. The stream is flushed
            // rather than closed, so out stays open for the caller.
            ObjectOutputStream oos = new ObjectOutputStream(out);
            oos.writeObject(obj);
            oos.flush();
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> T deserialize(InputStream in, Class<T> type) throws IOException, ClassNotFoundException {
            // The type argument is not used. The object is cast unchecked, so a mismatch only
            // shows up as a ClassCastException where the caller assigns the result.
            return (T) new ObjectInputStream(in).readObject();
        }
    }

    private static class DubboSerialization implements KServiceSerialization {
        private final Serialization serialization;

        DubboSerialization(Serialization serialization) {
            this.serialization = serialization;
        }

        @Override
        public void serialize(Object obj, OutputStream out) throws IOException {
            ObjectOutput output = serialization.serialize(null, out);
            // writeObject may buffer its output. flushBuffer pushes the bytes on to out before the
            // method returns.
            output.writeObject(obj);
            output.flushBuffer();
        }

        @Override
        public <T> T deserialize(InputStream in, Class<T> type) throws IOException, ClassNotFoundException {
            // readObject is given the expected class, so the codec can build that type directly.
            return serialization.deserialize(null, in).readObject(type);
        }
    }
}
