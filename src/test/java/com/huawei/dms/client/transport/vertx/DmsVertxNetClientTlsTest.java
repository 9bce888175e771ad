/*
 * Tests TLS between DmsConsumerImpl and the server from StandIns.startDms, each time consuming the
 * one message on queue-2. Four client setups are covered: a trust store, trust-all without a
 * usable trust store, client authentication and the OpenSSL engine. A fifth test expects a client
 * to refuse a server that offers only TLSv1.1. consumeOverTls switches TLS on for both sides
 * itself, so each test passes only the settings it changes. The static configuration is reset
 * after every test.
 */
package com.huawei.dms.client.transport.vertx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.huawei.dms.client.StandIns;
import com.huawei.dms.client.config.DmsClientConfig;
import com.huawei.dms.client.consume.DmsConsumerImpl;
import com.huawei.dms.client.exception.DmsClientException;
import com.huawei.dms.stub.DmsServerStub;

import io.vertx.core.net.JksOptions;
import io.vertx.core.net.NetServer;
import io.vertx.core.net.NetServerOptions;
import io.vertx.core.net.OpenSSLEngineOptions;

import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class DmsVertxNetClientTlsTest {

    @After
    public void reset() {
        DmsClientConfig.initConfig(null);
    }

    /**
     * Turns alternating keys and values into Properties: props("a", "1", "b", "2") sets a=1 and
     * b=2. An odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static Properties props(String... pairs) {
        Properties props = new Properties();
        for (int i = 0; i < pairs.length; i += 2) {
            props.setProperty(pairs[i], pairs[i + 1]);
        }
        return props;
    }

    private static void consumeOverTls(Properties stubSettings, Properties clientProps) throws Exception {
        stubSettings.setProperty("dms.ssl", "true");
        clientProps.setProperty("dms.client.enable.ssl", "true");
        // The first Properties are the server's settings and the second the client's.
        DmsServerStub stub = StandIns.startDms(stubSettings, clientProps);
        DmsConsumerImpl consumer = new DmsConsumerImpl();
        try {
            consumer.start();
            assertEquals(1, consumer.consume("queue-2", "g-tls").size());
        } finally {
            // Consumer and server are stopped even after a failed assertion, so the next test can
            // start its own server.
            consumer.stop();
            stub.stop();
        }
    }

    @Test
    public void consumeTrustingTheServerThroughTheTrustStore() throws Exception {
        consumeOverTls(props(), props());
    }

    @Test
    public void consumeTrustingAllWithoutATrustStore() throws Exception {
        // The trust store path names a file that the test expects not to exist, so the handshake
        // can succeed only if trustall stops the trust store from being needed.
        consumeOverTls(props(), props("dms.client.ssl.trustall", "true", "dms.client.truststore.path", "no-such.jks"));
    }

    @Test
    public void consumeWithClientAuth() throws Exception {
        consumeOverTls(props("dms.ssl.client.auth", "true"), props("dms.client.require.client.auth", "true"));
    }

    @Test
    public void consumeThroughOpenSsl() throws Exception {
        consumeOverTls(props(), props("dms.client.use.openssl", "true"));
    }

    @Test
    public void serverOfferingOnlyTlsV11IsRefused() throws Exception {
        CompletableFuture<NetServer> listening = new CompletableFuture<>();
        // The server runs the OpenSSL engine and enables TLSv1.1 alone.
        StandIns.VERTX.createNetServer(new NetServerOptions().setSsl(true)
                .setKeyStoreOptions(new JksOptions().setPath("stubs/ssl/server.jks").setPassword("dmsstub"))
                .setOpenSslEngineOptions(new OpenSSLEngineOptions())
                .setEnabledSecureTransportProtocols(Collections.singleton("TLSv1.1")))
                .connectHandler(socket -> { }).listen(0, "localhost", res -> listening.complete(res.result()));
        NetServer server = listening.get(10, TimeUnit.SECONDS);
        // OpenSSL on both ends, and a cipher suite that TLSv1.1 has, so only the protocol can refuse.
        DmsClientConfig.initConfig(props("dms.server.port", String.valueOf(server.actualPort()),
                "dms.client.enable.ssl", "true", "dms.client.use.openssl", "true",
                "dms.client.cipher.suite", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA"));
        DmsVertxNetClient client = new DmsVertxNetClient();
        try {
            // start must throw DmsClientException when the handshake fails, so reaching fail means
            // the client accepted TLSv1.1.
            client.start();
            fail("expected the TLSv1.1 handshake to be refused");
        } catch (DmsClientException expected) {
            // refused
        } finally {
            // stop is called even after a failed start, and the server is closed whether or not
            // the client connected.
            client.stop();
            server.close();
        }
    }
}
