/*
 * Lazily creates one shared fixed-size thread pool and runs submitted tasks on it; getInstance
 * builds the pool on its first call and execBlockedTask queues each task onto it.
 */
package com.huawei.dms.client.utils;

import com.huawei.dms.client.config.DmsClientConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DmsBlockedWorker {
    private static volatile DmsBlockedWorker instance = null;
    
    private static final Object LOCK = new Object();

    private ExecutorService threadPool;

    private DmsBlockedWorker() {
        int workerNum = DmsClientConfig.getBlockedWorkerNum();
        // A configured count of zero or less falls back to twice the processor count, e.g. 4
        // processors give 8 threads.
        if (workerNum <= 0) {
            workerNum = Runtime.getRuntime().availableProcessors() * 2;
        }

        threadPool = Executors.newFixedThreadPool(workerNum);
    }

    public static DmsBlockedWorker getInstance() {
        if (instance == null) {
            synchronized (LOCK) { // NOSONAR
                if (instance == null) {
                    instance = new DmsBlockedWorker();
                }
            }
        }
        return instance;
    }

    public void execBlockedTask(Runnable task) {
        threadPool.execute(task);
    }

}
