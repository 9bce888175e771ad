package com.huawei.dms.client.transport.vertx;

import static org.junit.Assert.assertEquals;

import com.huawei.dms.client.StandIns;
import com.huawei.dms.client.config.DmsClientConfig;
import com.huawei.dms.client.consume.DmsConsumerImpl;
import com.huawei.dms.stub.DmsServerStub;

import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class DmsVertxNetClientTlsTest {

    @After
    public void reset() {
        DmsClientConfig.initConfig(null);
    }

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
        DmsServerStub stub = StandIns.startDms(stubSettings, clientProps);
        DmsConsumerImpl consumer = new DmsConsumerImpl();
        try {
            consumer.start();
            assertEquals(1, consumer.consume("queue-2", "g-tls").size());
        } finally {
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
}
