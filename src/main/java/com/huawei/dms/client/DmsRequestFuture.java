/*
 * One-shot result holder: success or fail stores its value and releases a latch of one, and get
 * waits on that latch and then returns the data or throws the stored error wrapped in
 * ExecutionException.
 */
package com.huawei.dms.client;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class DmsRequestFuture<T> {

    /**
     * A count of one, so the first success or fail releases every waiting and later get.
     */
    private CountDownLatch counter = new CountDownLatch(1);
    private T data;
    private Throwable err;

    public T get() throws InterruptedException, ExecutionException {
        counter.await();
        if (err != null) {
            throw new ExecutionException(err);
        }
        return data;
    }

    public T get(long time, TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {
        // await returns false when the time runs out first, which becomes a TimeoutException; a
        // time of zero checks once without waiting.
        if (!counter.await(time, timeUnit)) {
            throw new TimeoutException("wait timeout: " + time + " " + timeUnit.name());
        }
        if (err != null) {
            throw new ExecutionException(err);
        }
        return data;
    }

    public void success(T res) {
        // A null result is allowed; get then returns null.
        data = res;
        counter.countDown();
    }

    public void fail(Throwable t) {
        err = t;
        counter.countDown();
    }
}
