package com.gardevik.etender.common.cache;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 带有效期的键值表 (线程安全): 每个值放入时给定有效毫秒数, 过期后 get 返回 null。
 * 过期的条目在 get 到它时或下次 put 时清掉。
 */
public class ExpiryMap<K, V> {

    private final long defaultExpiryMillis;

    private final ConcurrentHashMap<K, Entry<V>> entries = new ConcurrentHashMap<>();

    /**
     * @param defaultExpiryMillis put 时给的有效期不大于 0 时使用的有效期 (毫秒)
     */
    public ExpiryMap(long defaultExpiryMillis) {
        this.defaultExpiryMillis = defaultExpiryMillis;
    }

    /**
     * 放入, expiryMillis 毫秒后过期 (不大于 0 时用默认有效期)
     *
     * @return 原来未过期的值, 没有时 null
     */
    public V put(K key, V value, long expiryMillis) {
        long now = System.currentTimeMillis();
        // Every put sweeps all entries, so its cost grows with the map size.
        entries.values().removeIf(e -> e.isExpired(now));
        long millis = expiryMillis > 0 ? expiryMillis : defaultExpiryMillis;
        // Expiry follows the wall clock, so clock changes shift it. A value near Long.MAX_VALUE
        // makes now + millis overflow to a negative number, and the entry is expired at once.
        Entry<V> old = entries.put(key, new Entry<>(value, now + millis));
        return old == null || old.isExpired(now) ? null : old.value;
    }

    /**
     * @return 未过期的值; 没有或已过期时 null
     */
    public V get(Object key) {
        Entry<V> entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.isExpired(System.currentTimeMillis())) {
            // The two-argument remove deletes only this exact entry, so a fresh value put by
            // another thread in the meantime is kept.
            entries.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    private static final class Entry<V> {
        final V value;
        final long expireAt;

        Entry(V value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }

        boolean isExpired(long now) {
            // An entry is already expired when now equals expireAt.
            return now >= expireAt;
        }
    }
}
