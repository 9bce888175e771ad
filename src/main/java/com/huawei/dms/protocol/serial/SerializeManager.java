package com.huawei.dms.protocol.serial;

import com.huawei.dms.protocol.utils.JsonUtils;

import java.io.IOException;

/**
 * Serializes bodies by serial type. JSON is the only type, backed by JsonUtils.
 */
public class SerializeManager {

    public static byte[] serialize(SerialType serialType, Object obj) throws IOException {
        return JsonUtils.writeValueAsBytes(obj);
    }

    @SuppressWarnings("unchecked")
    public static <T> T deserialize(SerialType serialType, byte[] data, Class<?> clazz) throws IOException {
        return (T) JsonUtils.readValue(data, clazz);
    }

    /**
     * Reads a collection, e.g. a List of elementClass items.
     */
    @SuppressWarnings("unchecked")
    public static <T> T deserialize(SerialType serialType, byte[] data, Class<?> collectionClass,
                                    Class<?> elementClass) throws IOException {
        return (T) JsonUtils.readValue(data, collectionClass, elementClass);
    }
}
