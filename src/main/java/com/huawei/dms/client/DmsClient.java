package com.huawei.dms.client;

/**
 * Lifecycle of a client. Start may throw DmsClientException.
 */
public interface DmsClient {
    /**
     * <p>
     * 启动client
     * </p>
     * 
     * @throws DmsClientException
     */
    void start();

    /**
     * <p>
     * 关闭client
     * </p>
     */
    void stop();
}
