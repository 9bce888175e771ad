/*
 * Tests the static client configuration. It checks the values present when initConfig is given
 * null and overrides a single key through a Properties object. It also checks that the store
 * passwords are decrypted with a crypter class named in the configuration, and that an unknown key
 * throws. The After method calls initConfig(null) following every test, so each test starts from
 * the default values.
 */
package com.huawei.dms.client.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class DmsClientConfigTest {

    /**
     * A crypter that stores passwords reversed.
     */
    public static class ReversingCrypter implements PwdCrypter {
        @Override
        public char[] decrypt(String encryText) {
            // Reversal is its own inverse, so encrypt and decrypt undo each other: decrypting
            // 321yek gives key123, and encrypting key123 gives 321yek back.
            return new StringBuilder(encryText).reverse().toString().toCharArray();
        }

        @Override
        public String encrypt(char[] plainText) {
            return new StringBuilder(String.valueOf(plainText)).reverse().toString();
        }
    }

    @After
    public void reset() {
        DmsClientConfig.initConfig(null);
    }

    @Test
    public void shippedFileLoads() {
        assertEquals("localhost", DmsClientConfig.getServerIp());
        assertEquals("com.huawei.dms.client.transport.vertx.DmsVertxNetClient", DmsClientConfig.getNetClient());
        assertEquals(1, DmsClientConfig.getSerialType());
    }

    @Test
    public void customPropertiesOverrideOneKeyAndKeepTheOthers() {
        Properties props = new Properties();
        props.setProperty("dms.server.port", "12345");
        // Only dms.server.port is set, yet getServerIp still returns localhost, so the given
        // properties are laid over the defaults rather than replacing them.
        DmsClientConfig.initConfig(props);

        assertEquals(12345, DmsClientConfig.getServerPort());
        assertEquals("localhost", DmsClientConfig.getServerIp());
    }

    @Test
    public void namedCrypterDecryptsStorePasswords() {
        Properties props = new Properties();
        // The crypter is named by its fully qualified class name, and the password values are its
        // encrypted form: 321tsurt reversed is trust123.
        props.setProperty("dms.client.pwd.crypter", ReversingCrypter.class.getName());
        props.setProperty("dms.client.keystore.pwd", "321yek");
        props.setProperty("dms.client.truststore.pwd", "321tsurt");
        DmsClientConfig.initConfig(props);

        assertArrayEquals("key123".toCharArray(), DmsClientConfig.getKeyStorePwd());
        assertArrayEquals("trust123".toCharArray(), DmsClientConfig.getTrustStorePwd());
    }

    @Test(expected = IllegalArgumentException.class)
    public void missingKeyThrows() {
        // A key absent from the configuration throws IllegalArgumentException rather than
        // returning null.
        DmsClientConfig.getStringProperty("dms.client.no.such.key");
    }
}
