package com.huawei.dms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.dms.client.config.DmsClientConfig;
import com.huawei.dms.client.exception.DmsClientException;
import com.huawei.dms.client.transport.vertx.DmsVertxNetClient;
import com.huawei.dms.protocol.Operation;
import com.huawei.dms.protocol.consume.entity.DmsConsumeConfig;
import com.huawei.dms.protocol.consume.entity.DmsConsumeRecord;
import com.huawei.dms.protocol.entity.OperEntity;
import com.huawei.dms.protocol.serial.SerialType;
import com.huawei.dms.protocol.serial.SerializeManager;
import com.huawei.dms.stub.DmsServerStub;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DmsSendThreadTest {

    /**
     * Builds an MQ-mode consume package for topic-1 whose JSON body asks for at most 10 records;
     * each call site passes its own group name.
     */
    private static DmsTask<OperEntity> consumeTask(String group) throws Exception {
        OperEntity operEntity = new OperEntity(Operation.CONSUME, SerialType.JSON, DmsClientConfig.getClientId());
        operEntity.addHeadField("topic", "topic-1");
        operEntity.addHeadField("group", group);
        DmsConsumeConfig config = new DmsConsumeConfig();
        config.setMaxMsgs(10);
        operEntity.setBody(SerializeManager.serialize(SerialType.JSON, config));
        return new DmsTask<>(operEntity);
    }

    @Test
    public void futuresCompleteWithTheRepliesAndStopGracefullySendsWhatIsQueued() throws Exception {
        DmsServerStub stub = StandIns.startDms(new Properties(), new Properties());
        DmsVertxNetClient client = new DmsVertxNetClient();
        DmsSendThread sendThread = new DmsSendThread(client);
        try {
            sendThread.start();
            OperEntity reply = sendThread.send(consumeTask("g-send-1")).get(10, TimeUnit.SECONDS);
            // Head field values come back as their wire types, so status is compared as the
            // Integer 200.
            assertEquals(200, reply.getHeadField("status"));
            List<DmsConsumeRecord> records = SerializeManager.deserialize(SerialType.JSON, reply.getBody(),
                    List.class, DmsConsumeRecord.class);
            assertEquals(2, records.size());

            // Pausing keeps the next task queued, so stopGracefully is called while it still
            // waits; resumeRun then lets the thread send it before ending.
            sendThread.pause();
            DmsRequestFuture<OperEntity> queued = sendThread.send(consumeTask("g-send-2"));
            sendThread.stopGracefully();
            sendThread.resumeRun();
            assertEquals(200, queued.get(10, TimeUnit.SECONDS).getHeadField("status"));
            sendThread.join(10000);
            assertFalse(sendThread.isAlive());
            assertFalse(client.isRunning());
        } finally {
            // Runs even when an assertion fails before the graceful stop, so the thread never
            // outlives the test.
            sendThread.shutdown();
            stub.stop();
            DmsClientConfig.initConfig(null);
        }
    }

    @Test
    public void shutdownFailsWhatIsLeftQueuedAndWhatIsSentAfterwards() throws Exception {
        DmsServerStub stub = StandIns.startDms(new Properties(), new Properties());
        DmsSendThread sendThread = new DmsSendThread(new DmsVertxNetClient());
        try {
            // Pausing before start lets all 100 tasks pile up; only the last future is checked,
            // because the woken thread may send the first few.
            sendThread.pause();
            DmsRequestFuture<OperEntity> leftQueued = null;
            for (int i = 0; i < 100; i++) {
                leftQueued = sendThread.send(consumeTask("g-send-3"));
            }
            sendThread.start();
            // A woken thread may send a task or a few before it sees the shutdown, not all of them.
            sendThread.shutdown();
            assertFailed(leftQueued);
            sendThread.join(10000);
            // Once the thread has ended, send returns a future that fails instead of one that
            // waits.
            assertFailed(sendThread.send(consumeTask("g-send-5")));
        } finally {
            sendThread.shutdown();
            stub.stop();
            DmsClientConfig.initConfig(null);
        }
    }

    /**
     * Waits up to 10 seconds. A normal completion fails the test, the cause must be
     * DmsClientException, and a timeout propagates as TimeoutException.
     */
    private static void assertFailed(DmsRequestFuture<OperEntity> future) throws Exception {
        try {
            future.get(10, TimeUnit.SECONDS);
            fail("expected the future to fail");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof DmsClientException);
        }
    }
}
