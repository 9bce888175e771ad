/*
 * Wraps one static Jackson ObjectMapper that turns beans into JSON bytes and back, typed
 * collections included. Unknown JSON properties are skipped instead of failing, so input with
 * extra fields still binds.
 */
package com.huawei.dms.protocol.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collection;

/**
 * One shared ObjectMapper, which ignores unknown properties.
 */
public class JsonUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static <T> T readValue(byte[] data, Class<T> clazz) throws IOException {
        return MAPPER.readValue(data, clazz);
    }

    @SuppressWarnings("unchecked")
    public static <T> T readValue(byte[] data, Class<?> collectionClass, Class<?> elementClass) throws IOException {
        // For example, List.class and DmsConsumeRecord.class give List<DmsConsumeRecord>, so each
        // element binds as that bean rather than as a map.
        JavaType type = MAPPER.getTypeFactory()
                .constructCollectionType((Class<? extends Collection>) collectionClass, elementClass);
        return MAPPER.readValue(data, type);
    }

    public static byte[] writeValueAsBytes(Object obj) throws IOException {
        return MAPPER.writeValueAsBytes(obj);
    }
}
