package com.huawei.dms.protocol.utils;

public class ReflectUtils {

    /**
     * The thread's context class loader, else the one that loaded this library.
     */
    public static ClassLoader getClassLoader() {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        return classLoader != null ? classLoader : ReflectUtils.class.getClassLoader();
    }
}
