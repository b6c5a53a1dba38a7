package com.meltatra.im.server.util;

import java.util.Date;

/**
 * A cheap clock for callers that only need the time roughly.
 */
public class LazyDate {

    public static Date getDate() {
        return new Date();
    }

    public static long getTime() {
        return System.currentTimeMillis();
    }
}
