/*
 * Tests the package framing of DmsVertxNetSocket over a real connection. A server writes
 * serialized OperEntity packages in chunks that do not match package boundaries, and the socket's
 * handler must receive each package whole, with its head fields and body intact. A second test
 * sets the maximum package size one byte below the package size. It then expects an exception
 * reporting the size out of range, followed by the socket closing. The server writes only after
 * the client has written, so the handlers are in place before any data arrives.
 */
package com.huawei.dms.protocol.vertx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.huawei.dms.client.StandIns;
import com.huawei.dms.protocol.Operation;
import com.huawei.dms.protocol.entity.OperEntity;
import com.huawei.dms.protocol.serial.SerialType;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.net.NetServer;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Test;

public class DmsVertxNetSocketTest {

    /**
     * Starts a server that writes the given bytes in the given chunks to each client once the
     * client has written.
     */
    private static NetServer serverWriting(byte[] data, int... chunkEnds) throws Exception {
        CompletableFuture<NetServer> listening = new CompletableFuture<>();
        StandIns.VERTX.createNetServer().connectHandler(socket -> socket.handler(request -> {
            // chunkEnds are end offsets, not lengths: ends 10 and 25 write bytes 0 to 9, then
            // bytes 10 to 24. Bytes after the last end are never written.
            int start = 0;
            for (int end : chunkEnds) {
                // The whole data set is written again for each request read, so a request that
                // arrives in two reads would get the data twice.
                socket.write(Buffer.buffer().appendBytes(data, start, end - start));
                start = end;
            }
        })).listen(0, "localhost", res -> listening.complete(res.result()));
        return listening.get(10, TimeUnit.SECONDS);
    }

    /**
     * Connects, sets the socket's handlers and then asks the server for its data.
     */
    private static void connect(NetServer server, int maxPackageSize, Consumer<DmsVertxNetSocket> setHandlers) {
        StandIns.VERTX.createNetClient().connect(server.actualPort(), "localhost", res -> {
            DmsVertxNetSocket socket = new DmsVertxNetSocket(res.result(), 1024, maxPackageSize);
            setHandlers.accept(socket);
            // The server writes only after this, so setHandlers has already run when the packages
            // arrive.
            socket.write(Buffer.buffer("go"));
        });
    }

    @Test
    public void framesPackagesSplitAndJoinedAcrossWritesWithTypedHeadFields() throws Exception {
        OperEntity first = new OperEntity(Operation.CONSUME_MESSAGES, SerialType.JSON, (short) 7);
        // One head field of each type, int, long, boolean and String, so a lost type fails
        // assertEquals: a Long 200 does not equal the Integer 200.
        first.addHeadField("status", 200);
        first.addHeadField("timestamp", 1234567890123L);
        first.addHeadField("autoCommit", true);
        first.addHeadField("queueId", "queue-1");
        OperEntity second = new OperEntity(Operation.COMMIT, SerialType.JSON, (short) 7);
        second.setBody("body".getBytes("UTF-8"));
        byte[] one = first.getBytes();
        byte[] two = second.getBytes();
        // The stream holds first, second, then first again, so the third package checks parsing
        // after a package with a body.
        byte[] both = Buffer.buffer(one).appendBytes(two).appendBytes(one).getBytes();

        // Two packages and a half in the first write, the rest in the second.
        NetServer server = serverWriting(both, one.length + two.length + 3, both.length);
        List<OperEntity> received = new CopyOnWriteArrayList<>();
        connect(server, 1024,
                socket -> socket.handler(buffer -> received.add(new OperEntity(buffer.getByteBuf().array()))));
        long deadline = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s instead of sleeping a fixed time, then asserts the count, so a
        // missing package fails the test rather than hanging it.
        while (received.size() < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        server.close();

        assertEquals(3, received.size());
        OperEntity parsed = received.get(0);
        assertEquals(first.getOperId(), parsed.getOperId());
        assertEquals(Operation.CONSUME_MESSAGES, parsed.getOperation());
        assertEquals(200, parsed.getHeadField("status"));
        assertEquals(1234567890123L, parsed.getHeadField("timestamp"));
        assertEquals(true, parsed.getHeadField("autoCommit"));
        assertEquals("queue-1", parsed.getHeadField("queueId"));
        // first was built without a body, and a missing body parses back as null.
        assertNull(parsed.getBody());
        assertEquals(Operation.COMMIT, received.get(1).getOperation());
        assertArrayEquals("body".getBytes("UTF-8"), received.get(1).getBody());
        assertEquals(first.getOperId(), received.get(2).getOperId());
    }

    @Test
    public void packageOverTheMaximumSizeFailsAndClosesTheSocket() throws Exception {
        byte[] data = new OperEntity(Operation.CONSUME, SerialType.JSON, (short) 7).getBytes();
        NetServer server = serverWriting(data, data.length);
        CompletableFuture<Throwable> failed = new CompletableFuture<>();
        CompletableFuture<Void> closed = new CompletableFuture<>();
        // data.length - 1 makes the single package one byte too large. A handler call would
        // complete failed with null, so getMessage would then throw NullPointerException and a
        // delivered package fails the test too.
        connect(server, data.length - 1, socket -> socket.exceptionHandler(failed::complete)
                .closeHandler(closed::complete).handler(buffer -> failed.complete(null)));

        assertTrue(failed.get(10, TimeUnit.SECONDS).getMessage().contains("out of range"));
        // The socket must also close after it rejects the package.
        closed.get(10, TimeUnit.SECONDS);
        server.close();
    }
}
