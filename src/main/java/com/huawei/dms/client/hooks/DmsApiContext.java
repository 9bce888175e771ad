/*
 * Carries an Operation and a mutable string-keyed attribute map, so hooks can share values.
 */
package com.huawei.dms.client.hooks;

import com.huawei.dms.protocol.Operation;

import java.util.HashMap;
import java.util.Map;

public class DmsApiContext {
    private Operation oper;

    private Map<String, Object> attrMap = new HashMap<>();

    public DmsApiContext(Operation oper) {
        this.oper = oper;
    }

    public void addAttr(String key, Object value) {
        attrMap.put(key, value);
    }

    /**
     * Unchecked cast typed by the caller; a missing key gives null, and containAttr tells absence
     * from a stored null.
     */
    public <T> T getAttr(String key) {
        return (T)attrMap.get(key);
    }

    public boolean containAttr(String key) {
        return attrMap.containsKey(key);
    }

    public Operation getOper() {
        return  oper;
    }
}
