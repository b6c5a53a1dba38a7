package com.meltatra.im.server.tiger;

import com.sun.im.service.util.Worker;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

/**
 * The server side of TLS over an accepted non-blocking channel (SSLEngine, Java 1.5 on).
 * read() gives the decrypted data that has arrived, 0 when none is complete yet, -1 at the end;
 * the handshake is done on the way, inside read(). write() encrypts and writes all of src.
 * Delegated handshake tasks run in the calling thread, which is already one of the worker's.
 */
public class SecureByteChannelImpl implements ByteChannel {
    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    private ByteChannel _ch;
    private SSLEngine _engine;
    private ByteBuffer _netIn;
    private ByteBuffer _netOut;
    private ByteBuffer _appIn;

    public SecureByteChannelImpl(ByteChannel ch, SSLContext ctx, Worker worker) {
        _ch = ch;
        _engine = ctx.createSSLEngine();
        _engine.setUseClientMode(false);
        int net = _engine.getSession().getPacketBufferSize();
        _netIn = ByteBuffer.allocate(net);
        _netOut = ByteBuffer.allocate(net);
        _appIn = ByteBuffer.allocate(_engine.getSession().getApplicationBufferSize());
        _appIn.flip();
    }

    public synchronized int read(ByteBuffer dst) throws IOException {
        if (!_appIn.hasRemaining()) {
            _appIn.clear();
            boolean eof;
            try {
                eof = unwrap();
            } finally {
                _appIn.flip();
            }
            if (eof && !_appIn.hasRemaining()) return -1;
        }
        int n = Math.min(dst.remaining(), _appIn.remaining());
        ByteBuffer part = _appIn.duplicate();
        part.limit(part.position() + n);
        dst.put(part);
        _appIn.position(_appIn.position() + n);
        return n;
    }

    /**
     * Reads what the channel has and unwraps it into _appIn; true at the end of the stream.
     */
    private boolean unwrap() throws IOException {
        boolean eof = _ch.read(_netIn) < 0;
        while (true) {
            _netIn.flip();
            SSLEngineResult res = _engine.unwrap(_netIn, _appIn);
            _netIn.compact();
            runTasks();
            if (res.getStatus() == SSLEngineResult.Status.CLOSED) return true;
            if (_engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                wrap(EMPTY);
                continue;
            }
            if (res.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                int n = _ch.read(_netIn);
                if (n < 0) return true;
                if (n == 0) return eof;
            } else if (res.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW
                    || (res.bytesConsumed() == 0 && res.bytesProduced() == 0) || _netIn.position() == 0) {
                return eof;
            }
        }
    }

    public synchronized int write(ByteBuffer src) throws IOException {
        int start = src.remaining();
        while (src.hasRemaining()) {
            if (!wrap(src)) break; // handshake waits for the peer
        }
        return start - src.remaining();
    }

    /**
     * Wraps (part of) src and writes the result out; false when nothing could be done.
     */
    private boolean wrap(ByteBuffer src) throws IOException {
        _netOut.clear();
        SSLEngineResult res = _engine.wrap(src, _netOut);
        runTasks();
        _netOut.flip();
        while (_netOut.hasRemaining()) {
            if (_ch.write(_netOut) == 0) Thread.yield();
        }
        if (res.getStatus() == SSLEngineResult.Status.CLOSED && src != EMPTY) throw new SSLException("TLS session closed");
        return res.bytesConsumed() > 0 || res.bytesProduced() > 0;
    }

    private void runTasks() {
        for (Runnable r; (r = _engine.getDelegatedTask()) != null;) r.run();
    }

    public boolean isOpen() {
        return _ch.isOpen();
    }

    public synchronized void close() throws IOException {
        try {
            _engine.closeOutbound();
            wrap(EMPTY);
        } catch (IOException e) {
        } finally {
            _ch.close();
        }
    }
}
