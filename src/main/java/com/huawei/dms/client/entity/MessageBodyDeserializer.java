/*
 * Jackson deserializer that turns a message body field into bytes, whatever the JSON type of the
 * field. The field is first read as a tree, then converted according to its node type.
 */
package com.huawei.dms.client.entity;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.huawei.dms.Constant;
import com.huawei.dms.protocol.exception.ProtocolError;
import com.huawei.dms.protocol.utils.JsonUtils;

import java.io.IOException;

/**
 * bytes deserializer
 */
public class MessageBodyDeserializer extends JsonDeserializer<byte[]>{
    @Override
    public byte[] deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        JsonNode bodyNode = p.readValueAsTree();

        if (bodyNode == null) {
            throw ProtocolError.bodyFormatIncorrect("message body is null");
        }

        try {
            if (bodyNode.isTextual()) {
                // A JSON string yields the UTF-8 bytes of its content without quotes, so "abc"
                // gives 3 bytes; objects, arrays and numbers are re-serialized, so {"a":1} gives
                // the bytes of that JSON text.
                return bodyNode.asText().getBytes(Constant.UTF8);
            } else {
                return JsonUtils.writeValueAsBytes(bodyNode);
            }
        } catch (Exception e) {
            // Any encoding failure is reported as a body format protocol error.
            throw ProtocolError.bodyFormatIncorrect("message body is not correct: " + e.getMessage());
        }
    }
}
