/*
 * Callback base whose isBlocked is true, so DmsTask runs it on DmsBlockedWorker.
 */
package com.huawei.dms.client;

public abstract class DmsBlockedCallBack<T> implements DmsCallBack<T> {

    @Override
    public boolean isBlocked() {
        return true;
    }
}
