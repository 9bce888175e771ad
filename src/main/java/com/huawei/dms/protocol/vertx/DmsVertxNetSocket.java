/*
 * Buffers incoming chunks in pending until the 4-byte length prefix and the whole package have
 * arrived, then slices packages off one at a time. Writes, close and the end, close and exception
 * handlers pass straight through to the wrapped socket. The exception handler is also kept locally
 * so the framing code can report an out-of-range size to it. Framing starts only once handler is
 * called, because that is where the socket's data handler is installed.
 */
package com.huawei.dms.protocol.vertx;

import com.huawei.dms.Constant;
import com.huawei.dms.protocol.exception.ProtocolError;

import io.vertx.core.Handler;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.net.NetSocket;
import io.vertx.core.net.SocketAddress;

/**
 * A NetSocket that frames the incoming bytes into whole packages by their length prefix (see
 * OperEntity) and hands each one on as a Buffer holding exactly that package. A package over the
 * maximum size goes to the exception handler and closes the socket.
 */
public class DmsVertxNetSocket {
    private final NetSocket socket;
    private final int maxPackageSize;
    /**
     * Bytes received but not yet handed on; replaced rather than trimmed after each package.
     */
    private Buffer pending = Buffer.buffer();
    private Handler<Throwable> exceptionHandler;

    public DmsVertxNetSocket(NetSocket socket, int maxSocketBufferSize, int maxPackageSize) {
        this.socket = socket;
        this.maxPackageSize = maxPackageSize;
        // Makes writeQueueFull report true once more than this many bytes are queued for writing.
        socket.setWriteQueueMaxSize(maxSocketBufferSize);
    }

    public DmsVertxNetSocket handler(Handler<Buffer> handler) {
        socket.handler(data -> {
            pending.appendBuffer(data);
            // Loops because one chunk can hold several packages, or the tail of one plus the start
            // of the next.
            while (pending.length() >= Constant.FOUR) {
                int packageSize = pending.getInt(0);
                // The prefix counts its own 4 bytes, so any value under 4 cannot be a package.
                if (packageSize > maxPackageSize || packageSize < Constant.FOUR) {
                    pending = Buffer.buffer();
                    if (exceptionHandler != null) {
                        exceptionHandler.handle(new ProtocolError("Package size " + packageSize
                                + " is out of range, max " + maxPackageSize));
                    }
                    socket.close();
                    return;
                }
                // For example, with a prefix of 20, 12 pending bytes wait for more, while 30
                // pending bytes hand on 20 and keep 10.
                if (pending.length() < packageSize) {
                    return;
                }
                Buffer onePackage = Buffer.buffer(pending.getBytes(0, packageSize));
                pending = pending.getBuffer(packageSize, pending.length());
                handler.handle(onePackage);
            }
        });
        return this;
    }

    public DmsVertxNetSocket write(Buffer data) {
        socket.write(data);
        return this;
    }

    public boolean writeQueueFull() {
        return socket.writeQueueFull();
    }

    public void close() {
        socket.close();
    }

    public DmsVertxNetSocket closeHandler(Handler<Void> handler) {
        socket.closeHandler(handler);
        return this;
    }

    public DmsVertxNetSocket endHandler(Handler<Void> handler) {
        socket.endHandler(handler);
        return this;
    }

    public DmsVertxNetSocket exceptionHandler(Handler<Throwable> handler) {
        this.exceptionHandler = handler;
        socket.exceptionHandler(handler);
        return this;
    }

    public SocketAddress remoteAddress() {
        return socket.remoteAddress();
    }
}
