package com.sun.im.service.util;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A selector loop: when a registered channel is readable, its Runnable (a session) is run on
 * the Worker. The channel is not watched while its Runnable runs, so one session never runs
 * twice at once. A BufferedByteChannel given at registration gets the bytes read here.
 */
public class SelectWorker implements Runnable {

    private final Selector _selector;
    private final Worker _worker;
    /** Held while registering or changing interest, so select() does not block those. */
    private final Object _gate = new Object();
    private final Set _keys = new HashSet();
    private volatile boolean _closed;

    public SelectWorker(Worker worker) throws IOException {
        _worker = worker;
        _selector = Selector.open();
    }

    public Object register(SocketChannel channel, Runnable r) throws IOException {
        return register(channel, r, null);
    }

    /** @return the key, to be given to cancel */
    public Object register(SocketChannel channel, Runnable r, BufferedByteChannel buffer)
        throws IOException {
        Task task = new Task(r, buffer);
        synchronized (_gate) {
            _selector.wakeup();
            task._key = channel.register(_selector, SelectionKey.OP_READ, task);
        }
        synchronized (_keys) {
            _keys.add(task._key);
        }
        return task._key;
    }

    /** Stops watching and closes the channel; o is a key from register or the SocketChannel. */
    public void cancel(Object o) {
        SelectionKey key = (o instanceof SocketChannel) ? ((SocketChannel) o).keyFor(_selector)
                                                        : (SelectionKey) o;
        try {
            if (key != null) {
                synchronized (_keys) {
                    _keys.remove(key);
                }
                key.cancel();
                key.channel().close();
            } else if (o instanceof SocketChannel) {
                ((SocketChannel) o).close();
            }
        } catch (IOException e) {
        }
        _selector.wakeup();
    }

    /** The registered keys (SelectionKey). */
    public Set keys() {
        synchronized (_keys) {
            return new HashSet(_keys);
        }
    }

    /** The Runnable registered with the key. */
    public Object attachment(SelectionKey key) {
        Object a = key.attachment();
        return (a instanceof Task) ? ((Task) a)._runnable : a;
    }

    public void close() {
        _closed = true;
        _selector.wakeup();
    }

    public void run() {
        try {
            while (!_closed) {
                synchronized (_gate) {
                }
                _selector.select();
                for (Iterator i = _selector.selectedKeys().iterator(); i.hasNext(); ) {
                    SelectionKey key = (SelectionKey) i.next();
                    i.remove();
                    try {
                        if (key.isValid() && key.isReadable()) {
                            ((Task) key.attachment()).ready();
                        }
                    } catch (CancelledKeyException e) {
                    }
                }
            }
            _selector.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private class Task implements Runnable {
        final Runnable _runnable;
        final BufferedByteChannel _buffer;
        SelectionKey _key;
        boolean _eof;

        Task(Runnable r, BufferedByteChannel buffer) {
            _runnable = r;
            _buffer = buffer;
        }

        /** On the selector thread: pause the key, take in the bytes, run the session. */
        void ready() {
            _key.interestOps(0);
            if (_buffer != null) {
                try {
                    _eof = _buffer.fill() < 0;
                } catch (IOException e) {
                    _eof = true;
                }
            }
            _worker.addRunnable(this);
        }

        public void run() {
            try {
                _runnable.run();
            } finally {
                // After end of stream there is nothing more to wait for.
                if (!_eof) {
                    synchronized (_gate) {
                        _selector.wakeup();
                        try {
                            if (_key.isValid()) _key.interestOps(SelectionKey.OP_READ);
                        } catch (CancelledKeyException e) {
                        }
                    }
                }
            }
        }
    }
}
