/*
 * Background thread that owns a queue of tasks and feeds them one by one to a DmsNetClient.
 * Callers' threads add tasks with send and get a future back; run polls the queue, marks each task
 * RUNNING and passes it to the client, sleeping 200 ms whenever the queue is empty. pause and
 * resumeRun park and wake the loop through a latch. stopGracefully lets the loop empty the queue
 * first, while shutdown ends it at once and fails what is left; unless forced, the thread then
 * waits for in-process tasks before stopping the client. Tasks are only sent after start has been
 * called.
 */
package com.huawei.dms.client;

import com.huawei.dms.client.exception.DmsClientException;
import com.huawei.dms.client.transport.DmsNetClient;
import com.huawei.dms.protocol.entity.OperEntity;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DmsSendThread extends Thread {

    private static final Logger LOG = LoggerFactory.getLogger(DmsSendThread.class);

    /**
     * Used both as the idle poll sleep and as the step while waiting for in-process tasks, so a
     * task added to an empty queue may wait up to about 200 ms.
     */
    private static final int MAX_POLL_WAIT_MS = 200;
    /**
     * A concurrent deque because send adds from callers' threads while run polls from this thread.
     */
    private Deque<DmsTask<OperEntity>> taskBuffer = new ConcurrentLinkedDeque<>();

    private DmsNetClient client;
    private volatile boolean running;
    private volatile boolean suspend;
    private volatile boolean forceClose;
    private volatile CountDownLatch countDownLatch;

    public DmsSendThread(DmsNetClient client) {
        this.client = client;
        this.running = true;
    }

    public DmsRequestFuture<OperEntity> send(DmsTask<OperEntity> task) {
        DmsRequestFuture<OperEntity> future = new DmsRequestFuture<>();
        task.setFuture(future);
        // The future is attached before this check so fail can complete it. Tasks are refused only
        // when running is false and the thread is not alive; running starts true in the
        // constructor, so tasks sent before start are queued and go out once the thread runs.
        if (!running && !isAlive()) {
            task.fail(new DmsClientException("Dms send thread is already stopped."));
            return future;
        }
        taskBuffer.add(task);
        return future;
    }

    @Override
    public void run() {
        LOG.debug("Starting dmsNetClient.");

        // After stopGracefully the loop goes on until the queue is empty. After shutdown it exits
        // at once and queued tasks are failed unsent.
        while (running || (!forceClose && !taskBuffer.isEmpty())) {
            try {
                // A paused thread parks on a new latch until resumeRun counts it down. The flag is
                // read again once the latch is set, so a resumeRun that came before it is not missed.
                if (suspend) {
                    countDownLatch = new CountDownLatch(1);
                    if (suspend) {
                        countDownLatch.await();
                    }
                    countDownLatch = null;
                }
                doRun();
            } catch (Exception e) {
                // Exceptions from doRun are logged and the loop carries on, so one failed send
                // does not end the thread.
                LOG.error("dms send thread error: ", e);
            }
        }

        LOG.debug("Beginning shutdown of dmsNetClient.");
        DmsTask<OperEntity> unsentTask;
        // Whatever remains, after a forced shutdown or added after the loop ended, is failed so no
        // caller waits on it forever.
        while ((unsentTask = taskBuffer.poll()) != null) {
            unsentTask.fail(new DmsClientException("Dms send thread is shut down."));
        }

        // Waits in 200 ms steps until the client reports nothing in process; shutdown skips this
        // wait.
        while (!forceClose && client.hasTaskInProcess()) {
            try {
                // wait for task return
                sleep(MAX_POLL_WAIT_MS);
            } catch (Exception e) {
                LOG.error("dms send thread error: ", e);
            }
        }

        try {
            // The client is stopped only here, after the loop and the waiting, and a failure is
            // logged rather than thrown.
            client.stop();
        } catch (Exception e) {
            LOG.error("Failed to close dmsNetClient", e);
        }

        LOG.debug("Shutdown of dmsNetClient has completed.");
    }

    @Override
    public void start() {
        // A Thread can be started only once, so a second start after run has ended passes this
        // check and super.start throws IllegalThreadStateException.
        if (!this.isAlive()) {
            running = true;
            // The client is started before the thread so that the first doRun can send.
            client.start();
            super.start();
        }
    }

    public void stopGracefully() {
        running = false;
    }

    public void shutdown() {
        // forceClose is set before running is cleared, so once the loop sees running false it also
        // sees forceClose and exits without draining; resumeRun wakes a paused loop so it can
        // reach that check.
        this.forceClose = true;
        resumeRun();
        stopGracefully();
    }

    public void pause() {
        // Takes effect at the top of the next loop pass; a send already under way finishes first.
        suspend = true;
    }

    public void resumeRun() {
        suspend = false;
        // The latch exists only while the loop is parked or about to park; when it is null,
        // clearing the flag is enough.
        if (countDownLatch != null) {
            countDownLatch.countDown();
        }
    }

    private void doRun() throws InterruptedException {
        DmsTask<OperEntity> sendTask = taskBuffer.poll();
        if (sendTask == null) {
            sleep(MAX_POLL_WAIT_MS);
            return;
        }

        // Marked RUNNING just before handing over, so the status shows the task has left the
        // queue.
        sendTask.setStatus(DmsTask.TaskStatus.RUNNING);
        client.send(sendTask);
    }
}
