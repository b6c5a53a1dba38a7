package com.sun.im.service.util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;

/**
 * A channel over a non-blocking SocketChannel whose reader is a SelectWorker: the bytes the
 * selector read wait here for the session, and writes are completed in full.
 */
public class BufferedByteChannel implements ByteChannel {

    private final SocketChannel _channel;
    private final SelectWorker _selectWorker;
    private ByteBuffer _buf = ByteBuffer.allocate(8192);
    private boolean _eof;

    public BufferedByteChannel(SocketChannel channel, SelectWorker selectWorker) {
        _channel = channel;
        _selectWorker = selectWorker;
    }

    /** Reads what the socket has into the buffer; -1 at end of stream. */
    synchronized int fill() throws IOException {
        int total = 0;
        while (!_eof) {
            if (!_buf.hasRemaining()) {
                ByteBuffer b = ByteBuffer.allocate(_buf.capacity() * 2);
                _buf.flip();
                _buf = b.put(_buf);
            }
            int n = _channel.read(_buf);
            if (n < 0) _eof = true;
            if (n <= 0) break;
            total += n;
        }
        return (_eof && total == 0) ? -1 : total;
    }

    public synchronized int read(ByteBuffer dst) throws IOException {
        if (_buf.position() == 0) {
            if (_eof) return -1;
            int n = _channel.read(dst);
            if (n < 0) _eof = true;
            return n;
        }
        _buf.flip();
        int n = Math.min(_buf.remaining(), dst.remaining());
        ByteBuffer slice = _buf.slice();
        slice.limit(n);
        dst.put(slice);
        _buf.position(_buf.position() + n);
        _buf.compact();
        return n;
    }

    /** Writes all of src, waiting while the socket's send buffer is full. */
    public int write(ByteBuffer src) throws IOException {
        int total = 0;
        synchronized (_channel) {
            while (src.hasRemaining()) {
                int n = _channel.write(src);
                total += n;
                if (n == 0) {
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
            }
        }
        return total;
    }

    public boolean isOpen() {
        return _channel.isOpen();
    }

    public void close() throws IOException {
        _selectWorker.cancel(_channel);
    }
}
