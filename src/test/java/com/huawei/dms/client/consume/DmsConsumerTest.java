/*
 * Tests DmsConsumerImpl and MqConsumerImpl against a server that StandIns.startDms starts once for
 * the class. It covers blocking and callback consumption, committing by handler, BROADCAST with
 * auto-commit, redelivery counts, hooks, secret key checking and argument checks made before any
 * request. Each test creates its consumers through startedConsumer, which records them so
 * stopConsumers stops them afterwards. The class teardown stops the server and resets the static
 * configuration. Each test uses its own group names, so messages consumed or committed in one
 * group do not change what another test receives.
 */
package com.huawei.dms.client.consume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.dms.client.StandIns;
import com.huawei.dms.client.config.DmsClientConfig;
import com.huawei.dms.client.entity.DmsConsumeResult;
import com.huawei.dms.client.exception.DmsClientException;
import com.huawei.dms.client.hooks.DmsApiContext;
import com.huawei.dms.client.hooks.DmsHookManager;
import com.huawei.dms.protocol.Operation;
import com.huawei.dms.protocol.consume.entity.ConsumeMode;
import com.huawei.dms.protocol.consume.entity.DmsCommitItem;
import com.huawei.dms.protocol.consume.entity.DmsCommitRequest;
import com.huawei.dms.protocol.consume.entity.DmsCommitResult;
import com.huawei.dms.protocol.consume.entity.DmsConsumeConfig;
import com.huawei.dms.protocol.consume.entity.DmsConsumeRecord;
import com.huawei.dms.stub.DmsServerStub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DmsConsumerTest {
    private static DmsServerStub stub;
    private final List<DmsConsumerImpl> consumers = new ArrayList<>();

    @BeforeClass
    public static void startStandIn() throws Exception {
        stub = StandIns.startDms(new Properties(), new Properties());
    }

    @AfterClass
    public static void stopStandIn() {
        stub.stop();
        // Resets the static client configuration so that later test classes start from the
        // defaults.
        DmsClientConfig.initConfig(null);
    }

    @After
    public void stopConsumers() {
        consumers.forEach(DmsConsumerImpl::stop);
    }

    private DmsConsumerImpl startedConsumer() {
        DmsConsumerImpl consumer = new DmsConsumerImpl();
        consumer.start();
        consumers.add(consumer);
        return consumer;
    }

    /**
     * Builds one commit item per handler, all with the same redeliver flag. With true the message
     * is handed out again instead of being acknowledged, as redeliveredMessageCountsItsRedelivery
     * shows.
     */
    private static DmsCommitRequest commitAll(List<String> handlers, boolean redeliver) {
        DmsCommitRequest request = new DmsCommitRequest();
        for (String handler : handlers) {
            DmsCommitItem item = new DmsCommitItem();
            item.setHandler(handler);
            item.setRedeliver(redeliver);
            request.getMessage().add(item);
        }
        return request;
    }

    private static List<String> handlers(List<DmsConsumeResult> results) {
        List<String> handlers = new ArrayList<>();
        results.forEach(r -> handlers.add(r.getHandler()));
        return handlers;
    }

    @Test
    public void consumeBlockingThenCommit() {
        DmsConsumerImpl consumer = startedConsumer();
        // The test expects queue-1 to hold three messages for a fresh group: a text body, then a
        // JSON body, with a source attribute on the first.
        List<DmsConsumeResult> results = consumer.consume("queue-1", "g-blocking");
        assertEquals(3, results.size());
        assertEquals("hello from queue-1", new String(results.get(0).getMessage().getBody(), StandardCharsets.UTF_8));
        assertEquals("{\"order\":42,\"item\":\"book\"}",
                new String(results.get(1).getMessage().getBody(), StandardCharsets.UTF_8));
        assertEquals("sample", results.get(0).getMessage().getAttributes().get("source"));

        DmsCommitResult commitResult = consumer.commit("queue-1", "g-blocking", commitAll(handlers(results), false));
        // success and fail count items, so 3 and 0 means every handler in the request was
        // accepted.
        assertEquals(3, commitResult.getSuccess());
        assertEquals(0, commitResult.getFail());

        // Committed messages are gone, and committing them again fails.
        assertTrue(consumer.consume("queue-1", "g-blocking", 10, 1).isEmpty());
        assertEquals(3, consumer.commit("queue-1", "g-blocking", commitAll(handlers(results), false)).getFail());
    }

    @Test
    public void consumeAsynWithBlockedCallbackThenCommitAsyn() throws Exception {
        DmsConsumerImpl consumer = startedConsumer();
        CompletableFuture<List<DmsConsumeResult>> consumed = new CompletableFuture<>();
        // StandIns.completing bridges the callback to the future. It is passed true where success
        // is expected and false where the callback's fail is expected, as
        // invalidArgumentsAreRefusedBeforeSending shows.
        consumer.consumeAsyn("queue-2", "g-asyn", StandIns.completing(consumed, true));
        // The 10-second bound makes a callback that never fires fail the test instead of hanging
        // it.
        List<DmsConsumeResult> results = consumed.get(10, TimeUnit.SECONDS);
        assertEquals(1, results.size());

        CompletableFuture<DmsCommitResult> committed = new CompletableFuture<>();
        consumer.commitAsyn("queue-2", "g-asyn", commitAll(handlers(results), false),
                StandIns.completing(committed, true));
        assertEquals(1, committed.get(10, TimeUnit.SECONDS).getSuccess());
    }

    @Test
    public void broadcastGivesEveryConsumeIdEveryMessageAndAutoCommits() {
        DmsConsumerImpl first = startedConsumer();
        DmsConsumerImpl second = startedConsumer();
        first.setConsumeMode(ConsumeMode.BROADCAST);
        second.setConsumeMode(ConsumeMode.BROADCAST);
        // The consume ids differ because in BROADCAST each id is to receive every message. queue-2
        // holds one message, so each consumer gets that same message.
        first.setConsumeId("c1");
        second.setConsumeId("c2");

        assertEquals(1, first.consume("queue-2", "g-broadcast").size());
        assertEquals(1, second.consume("queue-2", "g-broadcast").size());
        // autoCommit is on by default in BROADCAST: nothing is handed out again.
        assertTrue(first.consume("queue-2", "g-broadcast", 10, 1).isEmpty());

        // Back in MULTICAST, that default is dropped and consuming is allowed again.
        first.setConsumeMode(ConsumeMode.MULTICAST);
        // A fresh group is used, so the message already handed to g-broadcast does not affect this
        // count.
        assertEquals(1, first.consume("queue-2", "g-multicast-again").size());
    }

    @Test
    public void redeliveredMessageCountsItsRedelivery() {
        DmsConsumerImpl consumer = startedConsumer();
        List<DmsConsumeResult> results = consumer.consume("queue-2", "g-redeliver");
        // A message on its first delivery has been redelivered zero times.
        assertEquals(0, results.get(0).getRedeliverTimes());

        // A commit asking for redelivery still counts as a success, and it puts the message back
        // for the group: the next consume returns it with a redeliver count of 1.
        assertEquals(1, consumer.commit("queue-2", "g-redeliver", commitAll(handlers(results), true)).getSuccess());

        List<DmsConsumeResult> again = consumer.consume("queue-2", "g-redeliver");
        assertEquals(1, again.size());
        assertEquals(1, again.get(0).getRedeliverTimes());
    }

    @Test
    public void mqConsumeAndCommit() {
        // This consumer is not added to consumers, so the test stops it itself in the finally
        // block.
        MqConsumerImpl consumer = new MqConsumerImpl();
        consumer.start();
        try {
            DmsConsumeConfig config = new DmsConsumeConfig();
            config.setMaxMsgs(10);
            config.setTimeWait(1);
            // The batch settings are given in a DmsConsumeConfig instead of as extra arguments.
            // The test expects topic-1 to hold two records.
            List<DmsConsumeRecord> records = consumer.consume("topic-1", "g-mq", config);
            assertEquals(2, records.size());
            assertEquals("hello from topic-1", new String(records.get(0).getBody(), StandardCharsets.UTF_8));

            List<String> handlers = new ArrayList<>();
            records.forEach(r -> handlers.add(r.getHandler()));
            assertEquals(2, consumer.commit("topic-1", "g-mq", commitAll(handlers, false)).getSuccess());
        } finally {
            consumer.stop();
        }
    }

    @Test
    public void hooksOfTheOperationRunAroundEachCallWithOneContext() {
        List<DmsApiContext> before = new ArrayList<>();
        List<DmsApiContext> after = new ArrayList<>();
        List<DmsApiContext> commitHooks = new ArrayList<>();
        // The hooks go into the static DmsHookManager, and this test does not remove them, so they
        // stay registered for the rest of the run.
        DmsHookManager.registBeforeHook(Operation.CONSUME_MESSAGES, before::add);
        DmsHookManager.registAfterHook(Operation.CONSUME_MESSAGES, after::add);
        DmsHookManager.registBeforeHook(Operation.COMMIT_MESSAGES, commitHooks::add);

        startedConsumer().consume("queue-2", "g-hooks");

        assertEquals(1, before.size());
        assertEquals(1, after.size());
        // assertSame proves that the before and after hooks of one call receive the very same
        // context object, not two equal ones.
        assertSame(before.get(0), after.get(0));
        assertEquals(Operation.CONSUME_MESSAGES, before.get(0).getOper());
        // A plain consume sends no commit, so the COMMIT_MESSAGES hook must not have run.
        assertTrue(commitHooks.isEmpty());
    }

    @Test(expected = DmsClientException.class)
    public void wrongSecretKeyIsRejected() {
        // This form passes project id, access key and secret key explicitly. The right project id
        // and access key with a wrong secret key must be refused, and that refusal surfaces as
        // DmsClientException.
        startedConsumer().consume(DmsClientConfig.getProjectId(), DmsClientConfig.getAccessKey(), "wrong-secret",
                "queue-1", "g-wrong-sk");
    }

    @Test
    public void invalidArgumentsAreRefusedBeforeSending() throws Exception {
        // Never started: anything sent would fail with DmsClientException instead.
        DmsConsumerImpl consumer = new DmsConsumerImpl();
        // A third argument of 11 is refused, while 10 is accepted elsewhere in this class and 0 is
        // refused in the callback form below.
        assertRefused(() -> consumer.consume("queue-1", "g-refused", 11, 3));
        // An empty group name is refused.
        assertRefused(() -> consumer.consume("queue-1", ""));

        CompletableFuture<List<DmsConsumeResult>> failed = new CompletableFuture<>();
        // The callback form reports the argument error through the callback's fail instead of
        // throwing, so the test waits on the future.
        consumer.consumeAsyn("queue-1", "g-refused", 0, 3, StandIns.completing(failed, false));
        try {
            failed.get(10, TimeUnit.SECONDS);
            fail("expected the callback's fail");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof IllegalArgumentException);
        }

        // autoCommit is for BROADCAST only, and BROADCAST cannot redeliver.
        consumer.setAutoCommit(true);
        // setAutoCommit(true) is accepted while still in MULTICAST; the refusal comes only when
        // consume is called.
        assertRefused(() -> consumer.consume("queue-1", "g-refused"));
        consumer.setConsumeMode(ConsumeMode.BROADCAST);
        // In BROADCAST, a commit that asks for redelivery is refused, even for a single item.
        assertRefused(() -> consumer.commit("queue-1", "g-refused",
                commitAll(java.util.Collections.singletonList("some-handler"), true)));
        // An empty consume id is refused by the setter itself.
        assertRefused(() -> consumer.setConsumeId(""));
    }

    @Test(expected = DmsClientException.class)
    public void mqCommitWithoutItemsIsRefused() {
        // The request has no items and the consumer was never started; the call must end in
        // DmsClientException.
        new MqConsumerImpl().commit("topic-1", "g-mq", new DmsCommitRequest());
    }

    /**
     * Passes only if the call throws IllegalArgumentException. The AssertionError from fail and
     * any other exception propagate and fail the test.
     */
    private static void assertRefused(Runnable call) {
        try {
            call.run();
            fail("expected IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }
}
