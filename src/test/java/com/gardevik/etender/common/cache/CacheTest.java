/*
 * Checks two concurrency helpers. ExpiryMap entries must disappear once their own lifetime has
 * passed. DBLock must block a second caller on the same key until the holder releases it.
 */
package com.gardevik.etender.common.cache;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * ExpiryMap (TBQ 客户端打开评标工程的 30 秒登记) 与 DBLock (清单增删改依次执行)
 */
class CacheTest {

    @Test
    void expiryMapForgetsValuesAfterTheirTime() throws InterruptedException {
        ExpiryMap<String, String> map = new ExpiryMap<>(10);
        // A lifetime of 50 ms. The 120 ms sleep below outlasts it, while the 60 000 ms entry is
        // still live afterwards.
        map.put("short", "a", 50);
        map.put("long", "b", 60_000);
        // A lifetime of 0 does not keep the entry forever: the assertion after the sleep expects
        // it gone.
        map.put("default", "c", 0);
        assertThat(map.get("short")).isEqualTo("a");

        Thread.sleep(120);
        assertThat(map.get("short")).isNull();
        assertThat(map.get("default")).isNull();
        assertThat(map.get("long")).isEqualTo("b");
        assertThat(map.get("missing")).isNull();
        // 重新放入后又可取到
        assertThat(map.put("short", "a2", 60_000)).isNull();
        assertThat(map.get("short")).isEqualTo("a2");
    }

    @Test
    void dbLockMakesTheSecondCallerWaitForTheFirst() throws Exception {
        DBLock dbLock = new DBLock();
        assertThat(dbLock.lock("dbkey", "u1-7")).isTrue();

        CompletableFuture<Boolean> other = CompletableFuture.supplyAsync(() -> {
            // This call uses the same key and owner string as the holder, yet it is expected to
            // block on this other thread, so the lock belongs to a thread rather than to the owner
            // string.
            boolean locked = dbLock.lock("dbkey", "u1-7");
            dbLock.freeLock("dbkey", "u1-7");
            return locked;
        });
        // Gives the async lock call time to reach its wait before the future is checked.
        Thread.sleep(200);
        assertThat(other).isNotDone();
        // 没持有锁的线程释放它无效
        CompletableFuture.runAsync(() -> dbLock.freeLock("dbkey", "u1-7")).get();
        assertThat(other).isNotDone();

        dbLock.freeLock("dbkey", "u1-7");
        // The 5 s bound turns a lost wake-up into a failure instead of a hang.
        assertThat(other.get(5, TimeUnit.SECONDS)).isTrue();
    }
}
