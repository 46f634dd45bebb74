/*
 * Builds Guava LoadingCaches whose entries leave after a period without access or when a size cap
 * is exceeded. Each removal goes through the caller's listener. The three public factories differ
 * only in key type and limits, and all delegate to one private builder. Expiry is not
 * timer-driven: Guava performs it during later reads and writes, so the listener runs on whichever
 * thread triggers that maintenance.
 */
package com.gardevik.etender.common.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;

import java.util.concurrent.TimeUnit;

/**
 * 建立工程文件缓存 (Guava LoadingCache)。
 * 缓存值是从文件读出的整个工程, 占内存多, 所以限制条数, 一段时间不用即移出;
 * 移出时调用 removalListener (调用方在那里删掉缓存文件)。
 */
public final class CacheIniter {

    /** 工程 / 分包文件缓存: 30 分钟未访问即移出, 最多 100 个 */
    private static final long FILE_EXPIRE_MINUTES = 30;
    /**
     * Guava may evict before the count reaches this cap. Each eviction still reaches the removal
     * listener.
     */
    private static final long FILE_MAX_SIZE = 100;

    /** Excel 比对缓存: 30 分钟未访问即移出, 最多 20 个 */
    private static final long EXCEL_EXPIRE_MINUTES = 30;
    /**
     * The Excel comparison cache has a smaller cap than the file caches, so at most 20 comparisons
     * stay loaded.
     */
    private static final long EXCEL_MAX_SIZE = 20;

    /**
     * Holds only static factories, so it is never instantiated.
     */
    private CacheIniter() {
    }

    /**
     * 以工程 id 为键的文件缓存
     */
    public static <V> LoadingCache<Integer, V> createIntCache(RemovalListener<Integer, V> removalListener,
                                                              CacheLoader<Integer, V> cacheLoader) {
        // A missing key is loaded through cacheLoader on get. Concurrent gets for the same key
        // wait for a single load.
        return build(FILE_EXPIRE_MINUTES, FILE_MAX_SIZE, removalListener, cacheLoader);
    }

    /**
     * 以文本 (分包 id 等) 为键的文件缓存
     */
    public static <V> LoadingCache<String, V> createStringCache(RemovalListener<String, V> removalListener,
                                                                CacheLoader<String, V> cacheLoader) {
        // Uses the same limits as the integer-keyed cache; only the key type differs.
        return build(FILE_EXPIRE_MINUTES, FILE_MAX_SIZE, removalListener, cacheLoader);
    }

    /**
     * 以工程 id 为键的 Excel 比对缓存
     */
    public static <V> LoadingCache<Integer, V> createExcelCache(RemovalListener<Integer, V> removalListener,
                                                                CacheLoader<Integer, V> cacheLoader) {
        // Uses the Excel limits: 30 minutes idle, at most 20 entries.
        return build(EXCEL_EXPIRE_MINUTES, EXCEL_MAX_SIZE, removalListener, cacheLoader);
    }

    /**
     * The listener is called for expiry, size eviction, explicit invalidation and replacement of a
     * value under the same key.
     */
    private static <K, V> LoadingCache<K, V> build(long expireMinutes, long maxSize,
                                                   RemovalListener<K, V> removalListener,
                                                   CacheLoader<K, V> cacheLoader) {
        return CacheBuilder.newBuilder()
                .concurrencyLevel(5)
                .expireAfterAccess(expireMinutes, TimeUnit.MINUTES)
                .maximumSize(maxSize)
                .removalListener(removalListener)
                .build(cacheLoader);
    }
}
