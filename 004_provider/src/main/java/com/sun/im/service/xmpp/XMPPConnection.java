/*
 * Owns the transport under one XMPP stream and the daemon reader thread that drives it. The
 * constructor opens either a plain socket channel or an SSL socket, and in both cases registers a
 * non-blocking channel on _selector and hands it to the stream. Calls must come in order: open()
 * sends the header, then start() launches run(), which selects and calls process(). startTLS()
 * pauses that reader, layers TLS on the plain socket, reopens the stream and starts a new reader.
 * close() tears everything down once, and _onLost fires when reading ends without close().
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CertificateRejectedException;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.SecureRegistrationListener;
import com.sun.im.service.SecureSessionListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.Pipe;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.JSOImplementation;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.io.src.ChannelStreamSource;

/**
 * The socket under a session's stream, plain, SSL or switched to TLS by STARTTLS, and the
 * thread that reads it. The stream always reads a non-blocking channel watched by a selector:
 * the socket channel itself, or for SSL a pipe that a second thread fills from the SSL socket.
 */
class XMPPConnection implements Runnable {

    private final String _host;
    private final int _port;
    private final Object _trust;
    private final Stream _stream;
    private final Selector _selector;
    /**
     * Set only for a plain connection, and startTLS() needs it, so STARTTLS works only on a
     * connection built without ssl.
     */
    private SocketChannel _channel;
    private Socket _socket;
    private Thread _reader;
    /**
     * Volatile because other threads set them while the reader polls them: _closed silences
     * _onLost, and _pause makes run() return quietly so startTLS() can take over the socket.
     */
    private volatile boolean _closed, _pause;
    /**
     * Run on the reader thread when reading ends by error or disconnect while the connection is
     * not closed; null means nobody is told.
     */
    Runnable _onLost;

    /** Connects the stream; open() then exchanges the headers. */
    /** trust: the SecureSessionListener or SecureRegistrationListener asked about certificates. */
    XMPPConnection(String host, int port, String namespace, boolean ssl, Object trust) throws CollaborationException {
        _host = host;
        _port = port;
        _trust = trust;
        // A local copy, because the blank final _selector cannot be read in the catch block, where
        // it may not be assigned yet; the copy lets the cleanup close it.
        Selector selector = null;
        try {
            _stream = JSOImplementation.getInstance().createStream(namespace);
            _selector = selector = Selector.open();
            if (!ssl) {
                // Connects in blocking mode, so the constructor returns connected or throws; only
                // then is the channel made non-blocking, which register() requires.
                _channel = SocketChannel.open(new InetSocketAddress(host, port));
                _channel.configureBlocking(false);
                _socket = _channel.socket();
                _channel.register(_selector, SelectionKey.OP_READ);
                _stream.connect(new ChannelStreamSource(_channel));
            } else {
                // The handshake happens inside secure(), so a rejected certificate surfaces here
                // as SSLHandshakeException.
                secure(sslContext(trust).getSocketFactory().createSocket(host, port));
            }
        } catch (IOException | UnresolvedAddressException | StreamException e) {
            // Closes whatever was opened before the failure; errors while closing are dropped so
            // that the original cause is the one reported.
            try {
                if (_channel != null) _channel.close();
                if (_socket != null) _socket.close();
                if (selector != null) selector.close();
            } catch (IOException ignored) {
            }
            throw failure(e);
        }
    }

    private CollaborationException failure(Exception e) {
        // SocketChannel.open throws UnresolvedAddressException for a name that does not resolve,
        // and the SSL socket factory throws UnknownHostException instead.
        if (e instanceof UnknownHostException || e instanceof UnresolvedAddressException)
            return new CollaborationException("unknown host " + _host);
        // Any handshake failure, including a certificate refused both by the JDK and by the
        // listener in sslContext(), is reported as a rejected certificate.
        if (e instanceof SSLHandshakeException) return new CertificateRejectedException(e.getMessage());
        CollaborationException ce = new CollaborationException("cannot connect to " + _host + ":" + _port + ": " + e.getMessage());
        ce.initCause(e); // tells a server that can't be reached from a refused login
        return ce;
    }

    /** Binds the stream to an SSL socket, through a pipe that a thread fills from the socket. */
    private void secure(Socket socket) throws IOException, StreamException {
        _socket = socket;
        ((SSLSocket)_socket).startHandshake();
        final Pipe pipe = Pipe.open();
        // Only a non-blocking channel can be registered with the selector, so the stream reads the
        // pipe's source end while the pump does the blocking reads on the SSL socket.
        pipe.source().configureBlocking(false);
        final InputStream in = _socket.getInputStream();
        final OutputStream out = _socket.getOutputStream();
        Thread pump = new Thread("xmpp-ssl-reader") {
            public void run() {
                byte[] b = new byte[4096];
                try {
                    // read() on a non-empty array returns -1 at end of stream and otherwise at
                    // least one byte, so the loop ends only at end of input or on an IOException
                    // such as a closed socket.
                    for (int n; (n = in.read(b)) > 0; ) {
                        // A pipe write may take only part of a buffer, so the inner loop keeps
                        // writing until all n bytes are in.
                        ByteBuffer buf = ByteBuffer.wrap(b, 0, n);
                        while (buf.hasRemaining()) pipe.sink().write(buf);
                    }
                } catch (IOException e) {
                    // end of input
                }
                try {
                    // Closing the sink gives the source end-of-stream, which is how the stream
                    // learns that the SSL socket is gone.
                    pipe.sink().close();
                } catch (IOException e) {
                }
            }
        };
        // A daemon, so a read blocked on the socket does not keep the JVM alive.
        pump.setDaemon(true);
        pump.start();
        ByteChannel channel = new ByteChannel() {
            public int read(ByteBuffer dst) throws IOException {
                return pipe.source().read(dst);
            }

            // Writes skip the pipe and go straight to the SSL socket; the whole remaining buffer
            // is written and flushed, so the count returned always equals src.remaining() on
            // entry.
            public int write(ByteBuffer src) throws IOException {
                byte[] b = new byte[src.remaining()];
                src.get(b);
                out.write(b);
                out.flush();
                return b.length;
            }

            public boolean isOpen() {
                return pipe.source().isOpen();
            }

            // Closing the socket also ends the pump's blocking read, and the pump then closes the
            // sink.
            public void close() throws IOException {
                _socket.close();
                pipe.source().close();
            }
        };
        // Read readiness on the pipe takes the place of the socket channel's, so run() still wakes
        // once SSL data has been pumped in.
        pipe.source().register(_selector, SelectionKey.OP_READ);
        _stream.connect(new ChannelStreamSource(channel));
    }

    /** Writes our header (to, and version 1.0 when asked) and waits for the server's. */
    void open(String to, boolean version1) throws CollaborationException {
        _stream.getOutboundContext().setTo(new JID(to));
        if (version1) _stream.getOutboundContext().setAttributeValue("version", "1.0");
        try {
            _stream.open();
        } catch (StreamException e) {
            throw new CollaborationException(e.getMessage());
        }
    }

    /**
     * After the server's &lt;proceed/&gt;: stops reading, does the TLS handshake on the socket
     * and restarts the stream over it.
     */
    void startTLS(String to) throws CollaborationException {
        // Requires start() to have run, since _reader is joined below; setting _pause and then
        // waking the selector makes run() leave select() and return without calling _onLost.
        _pause = true;
        _selector.wakeup();
        try {
            // Waits at most XMPPSession.TIMEOUT for the reader to stop, so it no longer touches
            // the socket during the handshake.
            _reader.join(XMPPSession.TIMEOUT);
            _pause = false;
            // A channel with a registered key cannot go back to blocking mode, so the key is
            // cancelled and selectNow() deregisters it; blocking mode is needed because the
            // layered SSL socket reads through the plain socket's streams, which throw in
            // non-blocking mode.
            _channel.keyFor(_selector).cancel();
            _selector.selectNow();
            _channel.configureBlocking(true);
            // With autoClose true, closing the SSL socket also closes the plain socket under it;
            // secure() handshakes again and rebinds the stream to a new pipe.
            secure(sslContext(_trust).getSocketFactory().createSocket(_socket, _host, _port, true));
        } catch (IOException | StreamException e) {
            throw failure(e);
        } catch (InterruptedException e) {
            throw new CollaborationException("interrupted");
        }
        // The restarted stream needs a fresh header, sent with version 1.0, before a new reader
        // resumes processing.
        open(to, true);
        start();
    }

    /** Trusts what the JDK trusts, else what the listener accepts. */
    private static SSLContext sslContext(final Object listener) throws IOException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the JDK's default trusted certificates.
            tmf.init((KeyStore)null);
            final X509TrustManager def = (X509TrustManager)tmf.getTrustManagers()[0];
            X509TrustManager tm = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String auth) throws CertificateException {
                    def.checkClientTrusted(chain, auth);
                }

                public void checkServerTrusted(X509Certificate[] chain, String auth) throws CertificateException {
                    // The listener is asked only when the default check rejects the chain.
                    try {
                        def.checkServerTrusted(chain, auth);
                    } catch (CertificateException e) {
                        // A SecureSessionListener or SecureRegistrationListener accepts the chain
                        // by returning true; with any other listener, null included, the rejection
                        // stands and the handshake fails.
                        if (listener instanceof SecureSessionListener
                                ? !((SecureSessionListener)listener).onX509Certificate(chain)
                                : !(listener instanceof SecureRegistrationListener)
                                        || !((SecureRegistrationListener)listener).onX509Certificate(chain)) throw e;
                    }
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return def.getAcceptedIssuers();
                }
            };
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[] { tm }, null);
            return ctx;
        } catch (java.security.GeneralSecurityException e) {
            // Wrapped as an IOException so that callers pass it through failure() like any other
            // connection error.
            throw new IOException(e.toString());
        }
    }

    Stream getStream() {
        return _stream;
    }

    void start() {
        _reader = new Thread(this, "xmpp-reader");
        _reader.setDaemon(true);
        _reader.start();
    }

    public void run() {
        try {
            // Loops until close(), a pause for STARTTLS, or the inbound side of the stream stops
            // being connected.
            while (!_closed && !_pause && _stream.getInboundStatus().isConnected()) {
                // The one-second timeout means the flags are checked again even when no data
                // arrives.
                _selector.select(1000);
                // select() never removes keys from the selected set itself, so the set is cleared
                // every round.
                _selector.selectedKeys().clear();
                if (!_closed && !_pause) _stream.process();
            }
            // A paused reader returns quietly; the new reader that startTLS() starts carries on.
            if (_pause) return;
        } catch (Exception e) {
            // the stream reports DISCONNECTED to the session
        }
        // Reached on disconnect or error; close() sets _closed first, so a deliberate close is not
        // reported as a lost connection.
        if (!_closed && _onLost != null) _onLost.run();
    }

    void close() {
        // Idempotent: a second call does nothing.
        if (_closed) return;
        _closed = true;
        // Stream close and disconnect each have their own try, so a failure in either still lets
        // the socket and selector be closed.
        try {
            _stream.close();
        } catch (Exception e) {
        }
        try {
            _stream.disconnect();
        } catch (Exception e) {
        }
        try {
            _socket.close();
            _selector.close();
        } catch (IOException e) {
        }
    }
}
