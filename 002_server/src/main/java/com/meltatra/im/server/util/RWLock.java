package com.meltatra.im.server.util;

import java.util.HashMap;

/**
 * A read/write lock that counts its holders. A thread may take the lock again, and a thread
 * holding the write lock may also read.
 */
public class RWLock {

    private Thread writer = null;
    private int writeCount = 0;
    private HashMap readers = new HashMap();
    private int readCount = 0;

    public synchronized void getReadLock() {
        Thread t = Thread.currentThread();
        while (writer != null && writer != t) {
            try { wait(); } catch (InterruptedException e) { }
        }
        Integer n = (Integer)readers.get(t);
        readers.put(t, new Integer(n == null ? 1 : n.intValue() + 1));
        readCount++;
    }

    public synchronized void getWriteLock() {
        Thread t = Thread.currentThread();
        // the caller's own read holds do not block it
        while ((writer != null && writer != t) || readCount > ownReads(t)) {
            try { wait(); } catch (InterruptedException e) { }
        }
        writer = t;
        writeCount++;
    }

    public synchronized void releaseReadLock() {
        Thread t = Thread.currentThread();
        Integer n = (Integer)readers.get(t);
        if (n == null) return;
        if (n.intValue() <= 1) readers.remove(t);
        else readers.put(t, new Integer(n.intValue() - 1));
        readCount--;
        notifyAll();
    }

    public synchronized void releaseWriteLock() {
        if (writer != Thread.currentThread()) return;
        if (--writeCount == 0) writer = null;
        notifyAll();
    }

    /**
     * Releases whichever lock the calling thread holds, the write lock first.
     */
    public synchronized void release() {
        if (writer == Thread.currentThread()) releaseWriteLock();
        else releaseReadLock();
    }

    public synchronized int getRefCount() {
        return readCount + writeCount;
    }

    private int ownReads(Thread t) {
        Integer n = (Integer)readers.get(t);
        return n == null ? 0 : n.intValue();
    }
}
