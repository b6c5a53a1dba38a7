/*
 * Keeps server statistics in an int array; increment and decrement both go through add, which
 * updates one slot under a lock and logs the result.
 */
package com.meltatra.im.server;

/**
 * Server-wide statistics counters.
 */
public class Counters {
    /** number of room occupancies across all rooms */
    public static final int CNT_CHAT_SUBSCRIPTIONS = 0;

    /**
     * Each constant indexes both arrays, so a new counter needs its name appended here at that
     * position.
     */
    private static final String[] NAMES = { "numChatSubscriptions" };
    private static final int[] _counters = new int[NAMES.length];

    public static void increment(int counter) {
        add(counter, 1);
    }

    public static void decrement(int counter) {
        add(counter, -1);
    }

    private static void add(int counter, int delta) {
        int v;
        synchronized (_counters) {
            v = _counters[counter] += delta;
        }
        Log.debug("[Counters] STAT:" + NAMES[counter] + "=" + v);
    }
}
