/*
 * Wraps one OperEntity with an optional callback and a future that DmsSendThread.send attaches
 * before queuing. finish and fail complete the future first and then run the callback, either on
 * DmsBlockedWorker when the callback is blocked or inline on the calling thread, with any callback
 * error logged and not thrown. The task also keeps its status, its creation time for the timeout
 * check and a one-way marker stored in the entity's "mt" head field.
 */
package com.huawei.dms.client;

import com.huawei.dms.client.config.DmsClientConfig;
import com.huawei.dms.client.utils.DmsBlockedWorker;
import com.huawei.dms.protocol.ProtocolConstant;
import com.huawei.dms.protocol.entity.OperEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DmsTask<T> {

    private static final Logger LOG = LoggerFactory.getLogger(DmsTask.class);

    /**
     * Read once at class load as twice the configured request timeout and compared with
     * millisecond clock values: a configured 5000 gives 10000, so isTimeout turns true 10000 ms
     * after the task was built.
     */
    private static final int HANDLE_TASK_TIMEOUT = DmsClientConfig.getRequestTimeout() * 2;

    private OperEntity operEntity;
    private DmsCallBack<T> callback;
    private DmsRequestFuture<T> future;
    private TaskStatus status = TaskStatus.NOT_START;
    /**
     * Set when the task is constructed, so time spent in the send queue counts towards the
     * timeout.
     */
    private long startTime = System.currentTimeMillis();

    public DmsTask(OperEntity operEntity) {
        this(operEntity, null);
    }

    public DmsTask(OperEntity operEntity, DmsCallBack<T> callback) {
        this.operEntity = operEntity;
        this.callback = callback;
    }

    public OperEntity getOperEntity() {
        return operEntity;
    }

    public void finish(T data) {
        // The future is null until setFuture, so finish or fail before that throws
        // NullPointerException; finish leaves the status as it was.
        future.success(data);
        execCallBack(data, null);
    }

    public void fail(Throwable t) {
        // The status is set to FAILED before the future is released, so a waiter woken by get
        // already sees it.
        this.status = TaskStatus.FAILED;
        future.fail(t);
        execCallBack(null, t);
    }

    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public Integer getTaskId() {
        return operEntity.getOperId();
    }

    public DmsRequestFuture<T> getFuture() {
        return future;
    }

    public void setFuture(DmsRequestFuture<T> future) {
        this.future = future;
    }

    public boolean isOneway() {
        // The "mt" field must be an Integer or absent: another type throws ClassCastException, and
        // absence gives false.
        Integer ow = (Integer) operEntity.getHeadField("mt");
        return ProtocolConstant.MSG_ONE_WAY_FLAG.equals(ow);
    }

    public void setAsOneway() {
        operEntity.addHeadField("mt", ProtocolConstant.MSG_ONE_WAY_FLAG);
    }

    public boolean isTimeout() {
        // Strictly later than start plus the limit; at exactly the limit the task is not yet timed
        // out.
        return startTime + HANDLE_TASK_TIMEOUT < System.currentTimeMillis();
    }

    private void execCallBack(T data, Throwable t) {
        if (callback == null) {
            return;
        }
        if (callback.isBlocked()) {
            // Blocked callbacks go to the worker so the thread calling finish or fail is not held
            // up by them.
            DmsBlockedWorker.getInstance().execBlockedTask(new Runnable() {
                @Override
                public void run() {
                    execCallBackWithNoException(data, t);
                }
            });
        } else {
            execCallBackWithNoException(data, t);
        }
    }

    private void execCallBackWithNoException(T data, Throwable t) {
        // Catches Throwable so a failing callback never reaches the caller of finish or fail,
        // which has already completed the future.
        try {
            if (t != null) {
                callback.fail(t);
            } else {
                callback.success(data);
            }
        } catch (Throwable e) {
            LOG.error("exec callback error for task {}, operation {}, cause: {}", getTaskId(),
                    getOperEntity().getOperId(), e.getMessage());
        }
    }

    /**
     * fail sets FAILED and DmsSendThread.doRun sets RUNNING; a new task starts as NOT_START.
     */
    public enum TaskStatus {
           /**
            * 未开始。
            */
           NOT_START,
           
           
            /**
             * 运行中
             */
            RUNNING,
           
            /**
             * 失败。
             */
            FAILED,
            
            /**
             * 成功。
             */
            SUCCESS;
    }

}
