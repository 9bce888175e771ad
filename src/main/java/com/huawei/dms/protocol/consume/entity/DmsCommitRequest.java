/*
 * Carries the items of one commit call; the list starts empty, so callers add to getMessage()
 * directly.
 */
package com.huawei.dms.protocol.consume.entity;

import java.util.ArrayList;
import java.util.List;

public class DmsCommitRequest {
    private List<DmsCommitItem> message = new ArrayList<>();

    public List<DmsCommitItem> getMessage() {
        return message;
    }

    public void setMessage(List<DmsCommitItem> message) {
        this.message = message;
    }
}
