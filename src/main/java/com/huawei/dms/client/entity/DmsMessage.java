package com.huawei.dms.client.entity;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Map;

/**
 * A message of a queue: its body and its attributes.
 */
public class DmsMessage {
    /**
     * Read from the JSON text or value the message was given, see MessageBodyDeserializer.
     */
    @JsonDeserialize(using = MessageBodyDeserializer.class)
    private byte[] body;

    private Map<String, Object> attributes;

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }
}
