package com.huawei.dms.client.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.dms.client.StandIns;
import com.huawei.dms.client.config.DmsClientConfig;
import com.huawei.dms.client.exception.DmsClientException;
import com.huawei.dms.stub.IamServerStub;
import com.huawei.dms.stub.StubServers;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class IamTokenUtilsTest {
    private static IamServerStub iam;
    private static Properties settings;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // The JVM trusts the stand-in's certificate as a caller's would, through javax.net.ssl.trustStore.
        System.setProperty("javax.net.ssl.trustStore", "stubs/ssl/truststore.jks");
        settings = StubServers.load("stubs/stub.properties");
        settings.setProperty("iam.port", "0");
        settings.setProperty("credentials", settings.getProperty("credentials") + ",expiring-ak:expiring-sk");
        iam = new IamServerStub(StandIns.VERTX, settings);
        Properties props = new Properties();
        props.setProperty("dms.client.iam.port", String.valueOf(iam.start()));
        DmsClientConfig.initConfig(props);
    }

    @AfterClass
    public static void stopStandIn() {
        iam.stop();
        System.clearProperty("javax.net.ssl.trustStore");
        DmsClientConfig.initConfig(null);
    }

    @Test
    public void tokenIsIssuedOnceAndServedFromTheCache() throws Exception {
        String token = IamTokenUtils.getToken(DmsClientConfig.getProjectId(), DmsClientConfig.getAccessKey(),
                DmsClientConfig.getSecretKey());
        assertTrue(token.startsWith("token-"));
        // The stand-in issues a new token per request, so the same one proves no second request.
        assertEquals(token, IamTokenUtils.getToken(DmsClientConfig.getProjectId(), DmsClientConfig.getAccessKey(),
                DmsClientConfig.getSecretKey()));
    }

    @Test(expected = DmsClientException.class)
    public void wrongSecretKeyIsRefused() throws Exception {
        // Only the secret key differs from the configured credentials.
        IamTokenUtils.getToken(DmsClientConfig.getProjectId(), DmsClientConfig.getAccessKey(), "wrong-secret");
    }

    @Test
    public void tokenPastItsExpiryIsFetchedAgain() throws Exception {
        // Issued a second before now; expires_at carries microseconds, as the service sends them.
        settings.setProperty("iam.token.lifetime.seconds", "-1");
        try {
            // The first token is already past its expiry when issued, so the second call must
            // fetch again and gets a different token.
            String token = IamTokenUtils.getToken(DmsClientConfig.getProjectId(), "expiring-ak", "expiring-sk");
            assertNotEquals(token,
                    IamTokenUtils.getToken(DmsClientConfig.getProjectId(), "expiring-ak", "expiring-sk"));
        } finally {
            // Restores a one-hour lifetime in finally, because settings is shared with the class's
            // other tests.
            settings.setProperty("iam.token.lifetime.seconds", "3600");
        }
    }
}
