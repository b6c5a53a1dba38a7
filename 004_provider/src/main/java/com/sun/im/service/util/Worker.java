package com.sun.im.service.util;

import java.util.LinkedList;

/**
 * A pool of threads that run queued Runnables in order.
 */
public class Worker {

    private final LinkedList _queue = new LinkedList();
    private boolean _stopped;
    private boolean _draining;

    public Worker(int threads) {
        for (int i = 0; i < threads; i++) {
            Thread t = new Thread(new Runner(), "Worker-" + hashCode() + "-" + i);
            t.setDaemon(true);
            t.start();
        }
    }

    /** Queues r; returns the number of tasks waiting. */
    public synchronized int addRunnable(Runnable r) {
        if (_stopped || _draining) return _queue.size();
        _queue.addLast(r);
        notify();
        return _queue.size();
    }

    /** Stops at once; tasks still queued are dropped. */
    public synchronized void stop() {
        _stopped = true;
        _queue.clear();
        notifyAll();
    }

    /** Runs the tasks queued so far, then last, then stops. */
    public synchronized void stop(Thread last) {
        if (last != null) addRunnable(last);
        _draining = true;
        notifyAll();
    }

    private synchronized Runnable next() throws InterruptedException {
        while (_queue.isEmpty()) {
            if (_stopped || _draining) return null;
            wait();
        }
        return (Runnable) _queue.removeFirst();
    }

    private class Runner implements Runnable {
        public void run() {
            try {
                for (Runnable r; (r = next()) != null; ) {
                    try {
                        r.run();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            } catch (InterruptedException e) {
            }
        }
    }
}
