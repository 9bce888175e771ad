/*
 * Tests DmsVertxNetClient against a Vert.x server that accepts connections, reads requests and
 * never replies, recording each socket it accepts. One test closes the connection from the server
 * side and then sends from eight threads at once, expecting exactly one new connection. The other
 * test sends a task that gets no answer and expects its future to fail once it has timed out. The
 * server's port is written into the static configuration before the client starts, and the
 * configuration is reset afterwards.
 */
package com.huawei.dms.client.transport.vertx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.dms.client.DmsRequestFuture;
import com.huawei.dms.client.DmsTask;
import com.huawei.dms.client.StandIns;
import com.huawei.dms.client.config.DmsClientConfig;
import com.huawei.dms.client.exception.DmsClientException;
import com.huawei.dms.protocol.Operation;
import com.huawei.dms.protocol.entity.OperEntity;
import com.huawei.dms.protocol.serial.SerialType;

import io.vertx.core.net.NetServer;
import io.vertx.core.net.NetSocket;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DmsVertxNetClientTest {
    /**
     * Written on Vert.x event-loop threads and read by the test thread, hence a copy-on-write
     * list. Its size counts the connections the client has made.
     */
    private final List<NetSocket> accepted = new CopyOnWriteArrayList<>();
    private NetServer server;
    private DmsVertxNetClient client;

    /**
     * Starts a server that reads every request and never answers, and a client connected to it.
     */
    @Before
    public void startSilentServerAndClient() throws Exception {
        CompletableFuture<NetServer> listening = new CompletableFuture<>();
        StandIns.VERTX.createNetServer().connectHandler(socket -> {
            // Incoming data is read and dropped, so no task ever gets a reply.
            socket.handler(data -> { });
            accepted.add(socket);
        }).listen(0, "localhost", res -> listening.complete(res.result()));
        server = listening.get(10, TimeUnit.SECONDS);
        Properties props = new Properties();
        props.setProperty("dms.server.port", String.valueOf(server.actualPort()));
        DmsClientConfig.initConfig(props);
        client = new DmsVertxNetClient();
        client.start();
    }

    @After
    public void stop() {
        client.stop();
        server.close();
        DmsClientConfig.initConfig(null);
    }

    private static DmsTask<OperEntity> task() {
        return new DmsTask<>(new OperEntity(Operation.CONSUME, SerialType.JSON, DmsClientConfig.getClientId()));
    }

    @Test
    public void sendersThatFindTheConnectionClosedReconnectOnce() throws Exception {
        // Waits until the client's first connection has been accepted, so there is a socket to
        // close.
        while (accepted.isEmpty()) {
            Thread.sleep(10);
        }
        accepted.get(0).close();
        // Gives the client's close handler time to clear its socket.
        Thread.sleep(1000);

        CountDownLatch go = new CountDownLatch(1);
        List<Thread> senders = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // All eight threads block on the latch and are released together, so they race on the
            // closed connection.
            Thread sender = new Thread(() -> {
                try {
                    go.await();
                    client.send(task());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            sender.start();
            senders.add(sender);
        }
        go.countDown();
        for (Thread sender : senders) {
            sender.join(10000);
        }
        // Gives late connections time to arrive before counting. Two accepted sockets mean the
        // first connection plus a single reconnection, not one per sender.
        Thread.sleep(500);
        assertEquals(2, accepted.size());
    }

    @Test
    public void taskWithoutAReplyFailsOnceTimedOut() throws Exception {
        DmsRequestFuture<OperEntity> future = client.send(task());
        // A task times out after twice the request timeout. The checker sweeps every 60 s, and at
        // once when it is woken.
        Thread.sleep(DmsClientConfig.getRequestTimeout() * 2 + 500);
        // Finds the checker by its thread name. If the name differed, nothing would be woken and
        // the get below would end in a TimeoutException instead.
        Thread.getAllStackTraces().keySet().stream().filter(t -> "Task timeout checker".equals(t.getName()))
                .forEach(Thread::interrupt);
        try {
            future.get(10, TimeUnit.SECONDS);
            fail("expected the future to fail");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof DmsClientException);
        }
    }
}
