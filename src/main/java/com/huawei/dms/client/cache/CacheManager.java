package com.huawei.dms.client.cache;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache manager, when an item is timeout and got by a request, it get set a new timeout again.
 * 
 */
public class CacheManager {
    /**
     * Static, so every entry lives in one shared map whichever instance adds it.
     */
    private static Map<String, CacheItem> cacheMap = new ConcurrentHashMap<>();

    // Default the max item is 10w
    private static final int CACHE_MAX_ITEM = 100000;

    /**
     * One hour, in milliseconds.
     */
    private static final int DEFAULT_TIMEOUT = 60 * 60 * 1000;
    private static final int CHECK_INTERVAL = 60 * 1000;

    private static volatile CacheManager cacheManager;
    private static final Object OBJ_LOCK = new Object();

    /**
     * A logical clock: it starts at construction and then only advances by checkInterval per
     * sweep, never by reading the system clock. Item ages are measured on this clock.
     */
    private volatile long currentTime = System.currentTimeMillis();

    private Thread checkThread;

    private CacheManager(long itemTimeout, int checkInterval) {
        init(itemTimeout, checkInterval);
    }

    /**
     * Get the cache manager instance.
     * 
     * @return The cache manager instance.
     */
    public static CacheManager getInstance() {
        return getInstance(DEFAULT_TIMEOUT, CHECK_INTERVAL);
    }

    /**
     * Get the cache manager instance.
     * 
     * @param checkInterval
     *            The interval to check whether the cache item is timeout.
     * @param itemTimeout
     *            The cache item timeout.
     * @return The cache manager instance.
     */
    public static CacheManager getInstance(long itemTimeout, int checkInterval) {
        // The first caller's timeout and interval win; arguments from later calls are ignored.
        if (cacheManager == null) {
            synchronized (OBJ_LOCK) {
                if (cacheManager == null) {
                    cacheManager = new CacheManager(itemTimeout, checkInterval);
                }
            }
        }

        return cacheManager;
    }

    private void init(long itemTimeout, int checkInterval) {
        checkThread = new Thread("Cache check Thread") {
            @Override
            public void run() {
                while (true) {
                    try {
                        Iterator<Map.Entry<String, CacheItem>> iter = cacheMap.entrySet().iterator();

                        while (iter.hasNext()) {
                            Map.Entry<String, CacheItem> entry = iter.next();

                            // With the defaults, an item that has not been read for 61 clock steps
                            // (3,660,000 > 3,600,000 ms) is evicted on that sweep.
                            if (currentTime - entry.getValue().timeStamp > itemTimeout) {
                                // The entry is removed from the map before its clean handler runs.
                                iter.remove();
                                entry.getValue().clean();
                            }
                        }

                        // Every Throwable is swallowed so the sweep thread never exits. The
                        // finally block advances the clock even when the sleep is interrupted.
                        sleep(checkInterval);
                    } catch (Throwable e) {
                    } finally {
                        // Update current time
                        currentTime = currentTime + checkInterval;
                    }
                }
            }
        };

        // A daemon, so the endless sweep does not keep the JVM alive.
        checkThread.setDaemon(true);
        checkThread.start();
    }

    /**
     * Add a item to the cache.
     * 
     * @param key
     *            Key.
     * @param item
     *            Cache item.
     * @param <T>
     *            Cache item type.
     */
    public <T> void addItem(String key, T item) {
        addItem(key, item, null);
    }

    /**
     * Add a item to the cache with a clean handler.
     * 
     * @param key
     *            Key.
     * @param item
     *            Cache item.
     * @param cleanHandler
     *            Cache item cleaner.
     * @param <T>
     *            Cache item type.
     */
    public <T> void addItem(String key, T item, CacheItemCleanHandler cleanHandler) {
        // When the map is full, the item is silently dropped, even if it would replace an existing
        // key.
        if (cacheMap.size() >= CACHE_MAX_ITEM) {
            return;
        }

        cacheMap.put(key, new CacheItem(item, cleanHandler, currentTime));
    }

    /**
     * Get a item from cache.
     * 
     * @param key
     *            The key.
     * @param <T>
     *            Cache item type.
     * @return Cache item.
     */
    public <T> T getItem(String key) {
        CacheItem cacheItem = cacheMap.get(key);
        if (cacheItem == null) {
            return null;
        }

        // Every read resets the item's age, so an item that is read often is never evicted.
        cacheItem.timeStamp = currentTime;

        return (T) cacheItem.item;
    }

    /**
     * Delete a item by key.
     * 
     * @param key
     *            The key.
     */
    public void delItem(String key) {
        CacheItem cacheItem = cacheMap.remove(key);
        if (cacheItem != null) {
            cacheItem.clean();
        }
    }

    /**
     * Clear all item.
     */
    public void clear() {
        // Goes through delItem so each item's clean handler runs.
        cacheMap.entrySet().stream().forEach(e -> delItem(e.getKey()));
    }

    private static class CacheItem {
        Object item;
        long timeStamp;
        CacheItemCleanHandler cleanHandler;

        public CacheItem(Object item, CacheItemCleanHandler cleanHandler, long currentTime) {
            this.item = item;
            this.timeStamp = currentTime;
            this.cleanHandler = cleanHandler;
        }

        void clean() {
            // Handler exceptions are ignored so that one failing cleaner cannot stop a sweep or a
            // clear.
            if (cleanHandler != null) {
                try {
                    cleanHandler.clean(item);
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
    }
}
