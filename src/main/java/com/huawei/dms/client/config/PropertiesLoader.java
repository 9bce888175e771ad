/*
 * Merges every classpath resource matching the given names into one Properties, loading them in a
 * fixed order so that a key in a later resource replaces the same key from an earlier one. The
 * comparator puts jar entries before file entries and the jar whose path contains confJarFile
 * before other jars. Otherwise it orders by base file name, so file resources override jar copies.
 */
package com.huawei.dms.client.config;

import com.huawei.dms.client.exception.DmsClientException;
import com.huawei.dms.protocol.utils.ReflectUtils;
import com.huawei.dms.protocol.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Properties loader, it will load a resource file in the path, or configuration resource file in jar.
 */
public class PropertiesLoader {
    private static final String SUFFIX = ".properties";

    /**
     * Load definite properties file from classpath.
     * 
     * @param confJarFile
     *            configuration jar file.
     * @param fileNames
     *            names of the properties resources.
     * @return Properties
     * @throws IOException
     *             Exception
     */
    public static Properties load(String confJarFile, String... fileNames) throws IOException {
        ClassLoader classLoader = ReflectUtils.getClassLoader();

        Properties props = new Properties();

        List<URL> propertiesList = new ArrayList<>();
        for (String fileName : fileNames) {
            // Returns all matches across the classpath, so one name can yield several resources.
            Enumeration<URL> properties = classLoader.getResources(fileName);

            while (properties.hasMoreElements()) {
                URL resource = properties.nextElement();
                propertiesList.add(resource);
            }
        }

        if (propertiesList.isEmpty()) {
            throw new DmsClientException("Cannot found config file.");
        }

        // List.sort is stable, so resources the comparator treats as equal keep the class loader's
        // order.
        propertiesList.sort(new Comparator<URL>() {
            @Override
            public int compare(URL o1, URL o2) {
                if (isJarURL(o1) && isFileURL(o2)) {
                    return -1;
                } else if (isFileURL(o1) && isJarURL(o2)) {
                    return 1;
                } else if (isJarURL(o1) && isJarURL(o2)) {
                    if (o1.getPath().contains(confJarFile)) {
                        return -1;
                    }

                    if (o2.getPath().contains(confJarFile)) {
                        return 1;
                    }
                }

                // getFile keeps the whole jar path, so
                // "file:/lib/dms.sdk.jar!/dms.client.properties" yields the name
                // "dms.client.properties".
                String name1 = new File(o1.getFile()).getName();
                String name2 = new File(o2.getFile()).getName();

                if (StringUtils.isEmpty(name1) || StringUtils.isEmpty(name2)) {
                    throw new IllegalArgumentException(String.format("Resource %s or %s is not a file", o1, o2));
                }

                // Cuts the last 11 characters whatever they are, so "dms.client.properties"
                // becomes "dms.client"; a name shorter than 11 characters throws
                // StringIndexOutOfBoundsException.
                name1 = name1.substring(0, name1.length() - SUFFIX.length());
                name2 = name2.substring(0, name2.length() - SUFFIX.length());
                return name1.compareTo(name2);
            }
        });

        for (URL propertyUrl : propertiesList) {
            InputStream is = null;

            try {
                is = propertyUrl.openStream();
                // Loading from an InputStream reads ISO-8859-1 and overwrites keys already set by
                // earlier resources.
                props.load(is);
            } finally {
                // Closed in finally so a parse failure still releases the stream; the IOException
                // itself propagates to the caller.
                if (is != null) {
                    is.close();
                }
            }
        }

        return props;
    }

    private static boolean isFileURL(URL url) {
        String protocol = url.getProtocol();

        return protocol.equals("file");
    }

    private static boolean isJarURL(URL url) {
        String protocol = url.getProtocol();

        return protocol.equals("jar");
    }
}
