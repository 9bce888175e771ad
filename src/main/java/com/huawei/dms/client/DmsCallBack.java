/*
 * Result callback; isBlocked decides whether DmsTask runs it inline or on a worker.
 */
package com.huawei.dms.client;

public interface DmsCallBack<T> {

    boolean isBlocked();

    void success(T res);

    void fail(Throwable t);

}
