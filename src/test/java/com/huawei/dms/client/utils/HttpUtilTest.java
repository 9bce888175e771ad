/*
 * Tests the POST calls of HttpUtil. The blocking form is run against an echo server, the callback
 * form against a port with nothing listening, and the blocking form again against a socket that
 * accepts but never answers. In that last case postSyn must end with an ExecutionException caused
 * by TimeoutException once the configured request timeout passes, instead of blocking. That test
 * lowers dms.client.request.timeout to 500 ms and restores the defaults in finally.
 */
package com.huawei.dms.client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.dms.client.StandIns;
import com.huawei.dms.client.config.DmsClientConfig;

import io.vertx.core.http.HttpServer;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class HttpUtilTest {

    @Test
    public void postSynReturnsStatusHeaderAndBody() throws Exception {
        CompletableFuture<HttpServer> listening = new CompletableFuture<>();
        // The handler waits for the whole body, then answers 202, copies the X-Test request header
        // into X-Echo and prefixes the body with echo:. Each part of the response thus shows that
        // the matching part of the request arrived.
        StandIns.VERTX.createHttpServer().requestHandler(request -> request.bodyHandler(body -> request.response()
                .setStatusCode(202).putHeader("X-Echo", request.getHeader("X-Test")).end("echo:" + body)))
                .listen(0, "localhost", res -> listening.complete(res.result()));
        HttpServer server = listening.get(10, TimeUnit.SECONDS);
        try {
            // X-Test yes should come back as X-Echo yes, and the body hello as echo:hello.
            DmsClientHttpResponse response = HttpUtil.postSyn("localhost", server.actualPort(), "/echo", false,
                    Collections.singletonMap("X-Test", "yes"), "hello");
            assertEquals(202, response.getStatusCode());
            assertEquals("yes", response.getHeader("X-Echo"));
            assertEquals("echo:hello", response.getResponseBody().toString());
        } finally {
            server.close();
        }
    }

    @Test
    public void postAsynToAClosedPortReachesFail() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket again yields a port that is very likely free, so
        // the connection attempt is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        CompletableFuture<DmsClientHttpResponse> response = new CompletableFuture<>();
        HttpUtil.postAsyn("localhost", closedPort, "/", false, Collections.emptyMap(), "",
                StandIns.completing(response, false));
        try {
            response.get(10, TimeUnit.SECONDS);
            fail("expected the callback's fail");
        } catch (ExecutionException e) {
            // Any cause is accepted, since the exact connection error can differ by platform.
            assertNotNull(e.getCause());
        }
    }

    /**
     * The 20-second JUnit limit fails the test if the request timeout is not applied and postSyn
     * blocks.
     */
    @Test(timeout = 20000)
    public void postSynToAServerThatNeverAnswersFailsOnTheRequestTimeout() throws Exception {
        Properties props = new Properties();
        props.setProperty("dms.client.request.timeout", "500");
        DmsClientConfig.initConfig(props);
        // Connections complete in the backlog, but nothing is ever read or written.
        try (ServerSocket silent = new ServerSocket(0)) {
            HttpUtil.postSyn("localhost", silent.getLocalPort(), "/", false, Collections.emptyMap(), "");
            fail("expected the request timeout");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof TimeoutException);
        } finally {
            // Restores the default timeout for later tests.
            DmsClientConfig.initConfig(null);
        }
    }
}
