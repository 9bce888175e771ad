/*
 * Loads log4j settings through PropertiesLoader with the three given names and applies them; a
 * load IOException is rethrown as an unchecked DmsClientException that keeps the cause.
 */
package com.huawei.dms.client.utils;

import com.huawei.dms.client.config.PropertiesLoader;
import com.huawei.dms.client.exception.DmsClientException;

import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

public class Log4jUtils {

    public static void init() {
        try {
            Properties properties = PropertiesLoader.load("dms.sdk", "log4j.dms.client.properties", "log4j.properties");
            PropertyConfigurator.configure(properties);
        } catch (IOException e) {
            throw new DmsClientException(e.getMessage(), e);
        }
    }
}
