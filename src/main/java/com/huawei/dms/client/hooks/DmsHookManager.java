/*
 * Static registry of hooks keyed by Operation, with one map for hooks run before an API call and
 * one for hooks run after it. Registration appends to a per-operation list under the class lock,
 * so hooks keep their registration order and a hook added twice is held twice. Lookups return the
 * stored list itself.
 */
package com.huawei.dms.client.hooks;

import com.huawei.dms.client.exception.DmsClientException;
import com.huawei.dms.protocol.Operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * dms hook manager
 */
public class DmsHookManager {
    private static Map<Operation, List<DmsApiHook>> beforeHookMap = new HashMap<>();

    private static Map<Operation, List<DmsApiHook>> afterHookMap = new HashMap<>();

    public static void registBeforeHook(Operation oper, DmsApiHook hook) {
        synchronized (DmsHookManager.class) {
            List<DmsApiHook> hookList = beforeHookMap.get(oper);
            // The list for an operation is created on its first registration.
            if (hookList == null) {
                hookList = new ArrayList<>();
                beforeHookMap.put(oper, hookList);
            }
            hookList.add(hook);
        }
    }

    public static void registAfterHook(Operation oper, DmsApiHook hook) {
        synchronized (DmsHookManager.class) {
            List<DmsApiHook> hookList = afterHookMap.get(oper);
            if (hookList == null) {
                hookList = new ArrayList<>();
                afterHookMap.put(oper, hookList);
            }
            hookList.add(hook);
        }
    }

    /**
     * Returns null, not an empty list, when nothing was registered for oper.
     */
    public static List<DmsApiHook> getBeforeHook(Operation oper) {
        return beforeHookMap.get(oper);
    }

    /**
     * For callers that require hooks: a missing entry throws DmsClientException naming the
     * operation, for example "before hook not found for: CONSUME".
     */
    public static List<DmsApiHook> ensureGetBeforeHook(Operation oper) {
        List<DmsApiHook> hooks = beforeHookMap.get(oper);

        if (hooks == null) {
            throw new DmsClientException("before hook not found for: " + oper.name());
        }

        return hooks;
    }

    public static List<DmsApiHook> getAfterHook(Operation oper) {
        return afterHookMap.get(oper);
    }

    public static List<DmsApiHook> ensureGetAfterHook(Operation oper) {
        List<DmsApiHook> hooks = afterHookMap.get(oper);

        if (hooks == null) {
            throw new DmsClientException("after hook not found for: " + oper.name());
        }

        return hooks;
    }
}
