/*
 * Holds the client's settings in one static Properties table that the static initialiser fills on
 * first use and initConfig can rebuild. Every typed getter looks up its key through
 * ensureGetProperty, which fails on an absent key, and then parses the String value; nothing is
 * cached, so getters always see the current table. Password getters pass the stored text through a
 * PwdCrypter whose class is named in the same properties. When none is named, the default crypter
 * returns the text unchanged.
 */
package com.huawei.dms.client.config;

import com.huawei.dms.client.exception.DmsClientException;
import com.huawei.dms.client.utils.Log4jUtils;
import com.huawei.dms.protocol.utils.ReflectUtils;
import com.huawei.dms.protocol.utils.StringUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Configuration file processor.<br>
 * Loads the config file named by system property dms.client.config, or dms.client.properties if it is not set,
 * preferring the copy in the dms.sdk jar.<br>
 * Custom properties passed in override the loaded ones.
 *
 */
public class DmsClientConfig {
    private static final String CONFIG_FILE = "dms.client.properties";
    private static final String SDK_JAR_FILE = "dms.sdk";

    /**
     * Random per class load and cut to its low 16 bits, so it lies in -32768..32767 and differs
     * between runs; two clients are not guaranteed distinct ids.
     */
    private static final short CLIENT_ID = (short) new SecureRandom().nextInt();

    private static Properties properties;

    private static PwdCrypter pwdCrypter;

    static {
        // Runs once on first use of the class; if loading fails, the DmsClientException escapes
        // the initialiser, the JVM reports ExceptionInInitializerError and the class stays
        // unusable.
        initConfig(null);
    }

    /**
     * Each call reloads the files from scratch and then overlays props, so a later call without
     * props drops earlier overrides; the crypter and the Log4j setup are redone as well.
     */
    public static void initConfig(Properties props) {
        try {
            String configFile = System.getProperty("dms.client.config");
            if (!StringUtils.isEmpty(configFile)) {
                // The setting is a classpath resource name handed to the class loader, not a
                // filesystem path.
                properties = PropertiesLoader.load(SDK_JAR_FILE, configFile);
            } else {
                properties = PropertiesLoader.load(SDK_JAR_FILE, CONFIG_FILE);
            }

            if (props != null) {
                // Override values must be Strings, since every getter casts to String and a
                // non-String value throws ClassCastException there.
                props.forEach((k, v) -> properties.put(k, v));
            }

            String pwdCrypterClass = (String) properties.get("dms.client.pwd.crypter");
            if (StringUtils.isEmpty(pwdCrypterClass)) {
                pwdCrypter = new DefaultPwdCrypter();
            } else {
                // The class must be visible to that loader, implement PwdCrypter and have an
                // accessible no-argument constructor; any failure is wrapped by the catch below.
                pwdCrypter = (PwdCrypter) ReflectUtils.getClassLoader().loadClass(pwdCrypterClass).newInstance();
            }

            Log4jUtils.init();
        } catch (Exception e) {
            throw new DmsClientException(e.getMessage());
        }
    }

    public static String getServerIp() {
        return getStringProperty("dms.server.ip");
    }

    public static int getServerPort() {
        return getIntProperty("dms.server.port");
    }

    public static String getClientVersion() {
        return getStringProperty("dms.client.version");
    }

    public static String getNetClient() {
        return getStringProperty("dms.net.client");
    }

    public static byte getSerialType() {
        return getByteProperty("dms.protocol.serial");
    }

    /**
     * Integer.parseInt does not trim, and Properties.load keeps trailing blanks in values, so
     * "8080 " in the file fails with NumberFormatException.
     */
    public static int getIntProperty(String key) {
        return Integer.parseInt((String) ensureGetProperty(key));
    }

    public static long getLongProperty(String key) {
        return Long.parseLong((String) ensureGetProperty(key));
    }

    public static float getFloatProperty(String key) {
        return Float.parseFloat((String) ensureGetProperty(key));
    }

    /**
     * The value must fit a signed byte: "127" parses, while "200" throws NumberFormatException.
     */
    public static byte getByteProperty(String key) {
        return Byte.parseByte((String) ensureGetProperty(key));
    }

    public static String getStringProperty(String key) {
        return (String) ensureGetProperty(key);
    }

    /**
     * Only "true" in any letter case gives true; "yes" or a misspelling silently yields false.
     */
    public static boolean getBooleanProperty(String key) {
        return Boolean.parseBoolean((String) ensureGetProperty(key));
    }

    /**
     * Only an absent key fails here; an empty value comes back as the empty string and then fails
     * the numeric parsers.
     */
    public static Object ensureGetProperty(String key) {
        Object value = properties.get(key);

        if (value == null) {
            throw new IllegalArgumentException("Config item does not exit for key: " + key);
        }

        return value;
    }

    public static short getClientId() {
        return CLIENT_ID;
    }

    public static int getMaxPackageSize() {
        return getIntProperty("dms.client.max.package.size");
    }

    public static int getBlockedWorkerNum() {
        return getIntProperty("dms.client.blocked.worker.num");
    }

    // Decrypt pwd
    public static char[] getKeyStorePwd() {
        // With the default crypter this returns the stored text as characters, unchanged.
        String encryPwd = getStringProperty("dms.client.keystore.pwd");
        return pwdCrypter.decrypt(encryPwd);
    }

    public static String getKeyStorePath() {
        return getStringProperty("dms.client.keystore.path");
    }

    public static String getTrustStorePath() {
        return getStringProperty("dms.client.truststore.path");
    }

    // Decrypt pwd
    public static char[] getTrustStorePwd() {
        String encryPwd = getStringProperty("dms.client.truststore.pwd");
        return pwdCrypter.decrypt(encryPwd);
    }

    public static boolean isSsl() {
        return getBooleanProperty("dms.client.enable.ssl");
    }

    public static boolean requireClientAuth() {
        return getBooleanProperty("dms.client.require.client.auth");
    }

    public static boolean isTrustAll() {
        return getBooleanProperty("dms.client.ssl.trustall");
    }

    public static List<String> getSslCipherSuiteList() {
        // Entries are trimmed, so "A, B" gives [A, B]; "A,,B" keeps an empty middle entry, while
        // split drops trailing empties, so "A,B," gives [A, B].
        String sslCipherSuite = getStringProperty("dms.client.cipher.suite");
        String[] split = sslCipherSuite.split(",");
        List<String> cipherSuiteList = new ArrayList<>();

        for (int i = 0; i < split.length; i++) {
            cipherSuiteList.add(split[i].trim());
        }

        return cipherSuiteList;
    }

    public static int getConnectTimeout() {
        return getIntProperty("dms.client.conn.timeout");
    }

    public static int getReconnectAttemptTimes() {
        return getIntProperty("dms.client.reconn.attempt.times");
    }

    public static int getReconnectAttemptInterval() {
        return getIntProperty("dms.client.reconn.attempt.interval");
    }

    public static int getMaxSocketBufferSize() {
        return getIntProperty("dms.client.max.socket.buffer.size");
    }

    public static int getMaxTaskInflight() {
        return getIntProperty("dms.client.max.task.inflight");
    }

    public static int getMinTaskInflight() {
        return getIntProperty("dms.client.min.task.inflight");
    }

    public static boolean isUseOpenSsl() {
        return getBooleanProperty("dms.client.use.openssl");
    }

    public static String getIamIp() {
        return getStringProperty("dms.client.iam.ip");
    }

    public static String getIamUri() {
        return getStringProperty("dms.client.iam.uri");
    }

    public static int getIamPort() {
        return getIntProperty("dms.client.iam.port");
    }

    public static String getDmsServiceName() {
        return getStringProperty("dms.service.name");
    }

    public static String getDmsServiceRegion() {
        return getStringProperty("dms.service.region");
    }

    public static int getConsumeMinMsgnum() {
        return getIntProperty("dms.client.consume.min.max.msg");
    }

    public static int getConsumeMaxMsgnum() {
        return getIntProperty("dms.client.consume.max.max.msg");
    }

    public static int getConsumeMinTimewait() {
        return getIntProperty("dms.client.consume.min.timewait");
    }

    public static int getConsumeMaxTimewait() {
        return getIntProperty("dms.client.consume.max.timewait");
    }

    public static int getMaxMsgnumProduce() {
        return getIntProperty("dms.client.produce.max.msgnum");
    }

    public static int getRequestTimeout() {
        return getIntProperty("dms.client.request.timeout");
    }

    public static int getStartTimeout() {
        return getIntProperty("dms.client.start.timeout");
    }

    public static String getProjectId() {
        return getStringProperty("dms.client.project.id");
    }

    public static String getAccessKey() {
        return getStringProperty("dms.client.access.key");
    }

    public static String getSecretKey() {
        return getStringProperty("dms.client.secret.key");
    }

    /**
     * Used when no crypter class is configured; decrypt and encrypt only convert between String
     * and char[].
     */
    static class DefaultPwdCrypter implements PwdCrypter {

        @Override
        public char[] decrypt(String encryText) {
            return encryText.toCharArray();
        }

        @Override
        public String encrypt(char[] plainText) {
            return String.valueOf(plainText);
        }

    }
}
