package com.gardevik.etender.common.cache;

import com.google.common.util.concurrent.Striped;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.stereotype.Component;

/**
 * 进程内按 (名称, 键) 加的互斥锁, 使同一用户同一分包的清单增删改依次写库。
 * <p>
 * 用法: {@code if (dBLock.lock(name, key)) { try { ... } finally { dBLock.freeLock(name, key); } }}。
 * lock 最多等 {@value #WAIT_SECONDS} 秒, 等不到返回 false; 锁可重入, 由加锁的线程释放。
 * 不同的键可能落在同一把锁上 (分段锁), 只会多等, 不会少锁。
 */
@Component
public class DBLock {

    static final long WAIT_SECONDS = 60;

    private static final int STRIPES = 256;

    private final Striped<Lock> locks = Striped.lock(STRIPES);

    /**
     * 加锁
     *
     * @return 拿到锁时 true; 等待超时或线程被中断时 false
     */
    public boolean lock(String name, String key) {
        try {
            return lockOf(name, key).tryLock(WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * 释放本线程对 (name, key) 加的锁; 本线程没有持有时什么都不做
     */
    public void freeLock(String name, String key) {
        Lock lock = lockOf(name, key);
        // Striped.lock stripes are ReentrantLocks. unlock on a lock this thread does not hold
        // would throw IllegalMonitorStateException, so that case returns quietly.
        if (lock instanceof ReentrantLock && !((ReentrantLock) lock).isHeldByCurrentThread()) {
            return;
        }
        lock.unlock();
    }

    private Lock lockOf(String name, String key) {
        // Name and key are joined with "$". Two pairs that give the same string, such as ("a$",
        // "b") and ("a", "$b"), share one lock.
        return locks.get(name + "$" + key);
    }
}
