package com.huawei.dms.client.cache;

/**
 * A handler to clean a cache item.
 * 
 */
public interface CacheItemCleanHandler {
    /**
     * Clean the cache item.
     * 
     * @param item
     *            The cache item.
     */
    void clean(Object item);
}
