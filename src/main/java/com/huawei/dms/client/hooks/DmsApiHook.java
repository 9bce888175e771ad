package com.huawei.dms.client.hooks;

/**
 * dms api hook
 */
public interface DmsApiHook {
    /**
     * execute this hook
     * @param context context of api
     */
    void exec(DmsApiContext context);
}
