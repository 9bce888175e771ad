/*
 * Holds the DmsMessage list for one produce call; the setter stores the given list reference.
 */
package com.huawei.dms.client.entity;

import java.util.List;

/**
 * dms produce request
 */
public class DmsProduceRequest {
    /**
     * message list to produce
     */
    private List<DmsMessage> messages;

    public List<DmsMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<DmsMessage> messages) {
        this.messages = messages;
    }
}
