// Stand-in for the platform's data-entity serializer: an object as JSON text.
package kd.bos.dataentity.serialization;

public class DataEntitySerializer {

    public static String serializerToString(Object value) {
        return SerializationUtils.toJsonString(value);
    }

    public static String serializerToString(Object value, DataEntitySerializerOption option) {
        return serializerToString(value);
    }
}
