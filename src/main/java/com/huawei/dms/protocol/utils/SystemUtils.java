/*
 * Reports whether the JVM's os.name starts with "windows", ignoring case; a missing property gives
 * false.
 */
package com.huawei.dms.protocol.utils;

public class SystemUtils {

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
