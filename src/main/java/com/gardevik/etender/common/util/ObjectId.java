/*
 * Builds 24-character lowercase hex ids from a 12-byte layout: seconds since the epoch, a
 * per-process random block filled once by the static initializer, and a masked counter. The
 * counter is atomic, so concurrent calls in one process get distinct counter values, and the time
 * prefix makes ids sort by creation second.
 */
package com.gardevik.etender.common.util;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 生成全局唯一的 id (任务 id、缓存文件名、jsondb 目录名)。
 * <p>
 * 12 字节, 写成 24 位小写十六进制, 可直接作文件名:
 * 4 字节秒级时间戳 + 5 字节进程内固定的随机数 + 3 字节自增计数 (起点随机)。
 * 同一进程内按生成先后递增 (计数在同一秒内回绕时除外)。
 */
public final class ObjectId {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] PROCESS_RANDOM = new byte[5];
    /**
     * The counter starts at a random value that may be negative and wraps past Integer.MAX_VALUE;
     * only its low 24 bits are used.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger(RANDOM.nextInt());
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    static {
        RANDOM.nextBytes(PROCESS_RANDOM);
    }

    private ObjectId() {
    }

    public static String id() {
        int time = (int) (System.currentTimeMillis() / 1000);
        // Masking keeps 24 bits, so 16,777,216 values pass before one repeats, e.g. a counter of
        // -1 becomes 0xffffff.
        int count = COUNTER.getAndIncrement() & 0x00ffffff;
        byte[] bytes = new byte[12];
        bytes[0] = (byte) (time >>> 24);
        bytes[1] = (byte) (time >>> 16);
        bytes[2] = (byte) (time >>> 8);
        bytes[3] = (byte) time;
        System.arraycopy(PROCESS_RANDOM, 0, bytes, 4, 5);
        bytes[9] = (byte) (count >>> 16);
        bytes[10] = (byte) (count >>> 8);
        bytes[11] = (byte) count;
        char[] chars = new char[24];
        for (int i = 0; i < bytes.length; i++) {
            chars[2 * i] = HEX[(bytes[i] >>> 4) & 0x0f];
            chars[2 * i + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(chars);
    }
}
