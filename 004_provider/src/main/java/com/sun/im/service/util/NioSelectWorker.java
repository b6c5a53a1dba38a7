package com.sun.im.service.util;

import java.io.IOException;

/**
 * A SelectWorker with a pool of its own, for outgoing connections.
 */
public class NioSelectWorker extends SelectWorker {

    public NioSelectWorker(int minThreads, int maxThreads) throws IOException {
        super(new Worker(Math.max(minThreads, maxThreads)));
    }
}
