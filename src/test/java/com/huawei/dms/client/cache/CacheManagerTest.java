/*
 * Tests the CacheManager cache from two sides. The first test checks that removing one item and
 * clearing the rest hand each stored value to the cleanup callback given with it. The second test
 * checks that a JVM whose main has used the cache still exits. It runs FirstUse in a child JVM on
 * the same class path, so anything that keeps that JVM alive after main returns fails the
 * 30-second wait.
 */
package com.huawei.dms.client.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CacheManagerTest {

    @Test
    public void delItemAndClearRunTheCleanHandlers() {
        CacheManager cache = CacheManager.getInstance();
        List<Object> cleaned = new ArrayList<>();
        // Each item registers cleaned::add as its handler, so the list records every value that
        // was cleaned, in order.
        cache.addItem("cache-test-1", "one", cleaned::add);
        cache.addItem("cache-test-2", "two", cleaned::add);
        cache.addItem("cache-test-3", "three", cleaned::add);

        cache.delItem("cache-test-1");
        assertEquals(1, cleaned.size());
        assertEquals("one", cleaned.get(0));
        assertNull(cache.getItem("cache-test-1"));

        // clear must run the handlers of the two items still held, so cleaned then holds one, two
        // and three.
        cache.clear();
        assertTrue(cleaned.contains("two") && cleaned.contains("three"));
        assertNull(cache.getItem("cache-test-2"));
    }

    /**
     * Run in a JVM of its own: takes the cache, then returns from main.
     */
    public static class FirstUse {
        public static void main(String[] args) {
            CacheManager.getInstance().addItem("first-use", "item");
        }
    }

    @Test
    public void jvmEndsOnceMainReturnsAfterTheCacheIsUsed() throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                FirstUse.class.getName()).inheritIO().start();
        boolean ended = process.waitFor(30, TimeUnit.SECONDS);
        // destroyForcibly runs whether or not the wait succeeded, so a hung child is not left
        // running. exitValue is reached only after the assertion on ended, because it throws while
        // the process is still alive.
        process.destroyForcibly();
        assertTrue(ended);
        assertEquals(0, process.exitValue());
    }
}
