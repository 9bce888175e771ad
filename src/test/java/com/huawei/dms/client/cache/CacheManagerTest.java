package com.huawei.dms.client.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CacheManagerTest {

    @Test
    public void delItemAndClearRunTheCleanHandlers() {
        CacheManager cache = CacheManager.getInstance();
        List<Object> cleaned = new ArrayList<>();
        cache.addItem("cache-test-1", "one", cleaned::add);
        cache.addItem("cache-test-2", "two", cleaned::add);
        cache.addItem("cache-test-3", "three", cleaned::add);

        cache.delItem("cache-test-1");
        assertEquals(1, cleaned.size());
        assertEquals("one", cleaned.get(0));
        assertNull(cache.getItem("cache-test-1"));

        cache.clear();
        assertTrue(cleaned.contains("two") && cleaned.contains("three"));
        assertNull(cache.getItem("cache-test-2"));
    }
}
