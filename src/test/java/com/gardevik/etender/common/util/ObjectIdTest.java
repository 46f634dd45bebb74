/*
 * Checks the shape of ObjectId.id(): 24 lowercase hex digits, with the creation time in seconds
 * first and a middle part that stays fixed within the process. It also checks that ids never
 * repeat under parallel generation.
 */
package com.gardevik.etender.common.util;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class ObjectIdTest {

    @Test
    void idIsHexWithTheCreationSecondFirst() {
        long before = System.currentTimeMillis() / 1000;
        String id = ObjectId.id();
        long after = System.currentTimeMillis() / 1000;

        assertThat(id).matches("[0-9a-f]{24}");
        // The first 8 hex digits are 4 bytes of seconds, read as an unsigned value into a long.
        long seconds = Long.parseLong(id.substring(0, 8), 16);
        // The bounds are read just before and just after the call, so a tick of the clock between
        // them cannot fail the check.
        assertThat(seconds).isBetween(before, after);
        // 同一进程内的后缀 (随机部分) 相同, 计数部分不同
        String next = ObjectId.id();
        // Digits 8 to 17, ten hex digits or five bytes, must match between two ids from the same
        // process.
        assertThat(next.substring(8, 18)).isEqualTo(id.substring(8, 18));
        assertThat(next).isNotEqualTo(id);
    }

    @Test
    void idsAreUniqueAcrossThreads() {
        Set<String> ids = ConcurrentHashMap.newKeySet();
        // A parallel stream spreads the 20 000 calls over several threads; a set size of 20 000
        // means no two ids were equal.
        IntStream.range(0, 20000).parallel().forEach(i -> ids.add(ObjectId.id()));
        assertThat(ids).hasSize(20000);
    }
}
