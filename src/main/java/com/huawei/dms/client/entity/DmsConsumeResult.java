/*
 * Pairs a consumed DmsMessage with its handler string, a Base64 text whose decoded bytes are JSON
 * for a DmsMessageHandler.
 */
package com.huawei.dms.client.entity;

import com.huawei.dms.protocol.consume.entity.DmsMessageHandler;
import com.huawei.dms.protocol.exception.ProtocolError;
import com.huawei.dms.protocol.utils.JsonUtils;

import org.apache.commons.codec.binary.Base64;

public class DmsConsumeResult {
    private String handler;

    private DmsMessage message;

    public String getHandler() {
        return handler;
    }

    public void setHandler(String handler) {
        this.handler = handler;
    }

    public DmsMessage getMessage() {
        return message;
    }

    public void setMessage(DmsMessage message) {
        this.message = message;
    }

    /**
     * get redelivers times
     * @return redelivers times
     */
    public int getRedeliverTimes() {
        // The handler is decoded and parsed again on every call; bytes that do not parse as
        // DmsMessageHandler become ProtocolError.messageHandlerInvalid.
        byte[] bytes = Base64.decodeBase64(handler);
        DmsMessageHandler messageHandler;
        try {
            messageHandler = JsonUtils.readValue(bytes, DmsMessageHandler.class);
        } catch (Exception e) {
            throw ProtocolError.messageHandlerInvalid(handler);
        }

        return messageHandler.getRedeliverTimes();
    }
}
