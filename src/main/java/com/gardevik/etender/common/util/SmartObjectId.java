/*
 * Hands out increasing int ids from two independent per-thread counters, one for elements and one
 * for bill items: a thread's first call to a method returns 1, and each later call on that thread
 * returns one more.
 */
package com.gardevik.etender.common.util;

public class SmartObjectId {

    /**
     * ThreadLocal keeps a count per thread, so different threads get the same ids, and because
     * nothing here clears the values, a reused thread continues from its last id.
     */
    private static final ThreadLocal<Integer> elementIdThreadLocal
            = new ThreadLocal<Integer>();

    private static final ThreadLocal<Integer> billitemIdThreadLocal
            = new ThreadLocal<Integer>();

    public static int getIncreamentElementId() {

        Integer id = elementIdThreadLocal.get();
        if (id == null) {

            id = 1;
        } else {
            // Past Integer.MAX_VALUE the increment wraps to a negative id.
            id++;
        }
        elementIdThreadLocal.set(id);
        return id;
    }

    public static int getIncreamenBillitemId() {
        Integer id = billitemIdThreadLocal.get();
        if (id == null) {
            id = 1;
        } else {
            id++;
        }
        billitemIdThreadLocal.set(id);
        return id;
    }
}
