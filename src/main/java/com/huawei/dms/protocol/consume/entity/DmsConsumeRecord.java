package com.huawei.dms.protocol.consume.entity;

import java.util.Map;

/**
 * One MQ-mode message: the handler to commit it with, its body and its attributes.
 */
public class DmsConsumeRecord {
    private String handler;

    private byte[] body;

    private Map<String, Object> attributes;

    public String getHandler() {
        return handler;
    }

    public void setHandler(String handler) {
        this.handler = handler;
    }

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
