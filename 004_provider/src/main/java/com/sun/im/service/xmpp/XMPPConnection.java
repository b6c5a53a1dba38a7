package com.sun.im.service.xmpp;

import com.sun.im.service.CertificateRejectedException;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSessionListener;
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
 * The socket under a session's stream, plain or SSL, and the thread that reads it. The stream
 * always reads a non-blocking channel watched by a selector: the socket channel itself, or for
 * SSL a pipe that a second thread fills from the SSL socket.
 */
class XMPPConnection implements Runnable {

    private final Stream _stream;
    private final Selector _selector;
    private final Socket _socket;
    private volatile boolean _closed;
    Runnable _onLost;

    XMPPConnection(String host, int port, String namespace, String to, boolean ssl,
            CollaborationSessionListener listener) throws CollaborationException {
        try {
            _stream = JSOImplementation.getInstance().createStream(namespace);
            ByteChannel channel;
            SelectableChannel readable;
            if (!ssl) {
                SocketChannel sc = SocketChannel.open(new InetSocketAddress(host, port));
                sc.configureBlocking(false);
                _socket = sc.socket();
                channel = sc;
                readable = sc;
            } else {
                _socket = sslContext(listener).getSocketFactory().createSocket(host, port);
                ((SSLSocket)_socket).startHandshake();
                final Pipe pipe = Pipe.open();
                pipe.source().configureBlocking(false);
                final InputStream in = _socket.getInputStream();
                final OutputStream out = _socket.getOutputStream();
                Thread pump = new Thread("xmpp-ssl-reader") {
                    public void run() {
                        byte[] b = new byte[4096];
                        try {
                            for (int n; (n = in.read(b)) > 0; ) {
                                ByteBuffer buf = ByteBuffer.wrap(b, 0, n);
                                while (buf.hasRemaining()) pipe.sink().write(buf);
                            }
                        } catch (IOException e) {
                            // end of input
                        }
                        try {
                            pipe.sink().close();
                        } catch (IOException e) {
                        }
                    }
                };
                pump.setDaemon(true);
                pump.start();
                channel = new ByteChannel() {
                    public int read(ByteBuffer dst) throws IOException {
                        return pipe.source().read(dst);
                    }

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

                    public void close() throws IOException {
                        _socket.close();
                        pipe.source().close();
                    }
                };
                readable = pipe.source();
            }
            _selector = Selector.open();
            readable.register(_selector, SelectionKey.OP_READ);
            _stream.connect(new ChannelStreamSource(channel));
            _stream.getOutboundContext().setTo(new JID(to));
            _stream.open();
        } catch (UnknownHostException | UnresolvedAddressException e) {
            throw new CollaborationException("unknown host " + host);
        } catch (SSLHandshakeException e) {
            throw new CertificateRejectedException(e.getMessage());
        } catch (IOException e) {
            throw new CollaborationException("cannot connect to " + host + ":" + port + ": " + e.getMessage());
        } catch (StreamException e) {
            throw new CollaborationException(e.getMessage());
        }
    }

    /** Trusts what the JDK trusts, else what a SecureSessionListener accepts. */
    private static SSLContext sslContext(final CollaborationSessionListener listener) throws IOException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore)null);
            final X509TrustManager def = (X509TrustManager)tmf.getTrustManagers()[0];
            X509TrustManager tm = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String auth) throws CertificateException {
                    def.checkClientTrusted(chain, auth);
                }

                public void checkServerTrusted(X509Certificate[] chain, String auth) throws CertificateException {
                    try {
                        def.checkServerTrusted(chain, auth);
                    } catch (CertificateException e) {
                        if (!(listener instanceof SecureSessionListener)
                                || !((SecureSessionListener)listener).onX509Certificate(chain)) throw e;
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
            throw new IOException(e.toString());
        }
    }

    Stream getStream() {
        return _stream;
    }

    void start() {
        Thread t = new Thread(this, "xmpp-reader");
        t.setDaemon(true);
        t.start();
    }

    public void run() {
        try {
            while (!_closed && _stream.getInboundStatus().isConnected()) {
                _selector.select(1000);
                _selector.selectedKeys().clear();
                if (!_closed) _stream.process();
            }
        } catch (Exception e) {
            // the stream reports DISCONNECTED to the session
        }
        if (!_closed && _onLost != null) _onLost.run();
    }

    void close() {
        if (_closed) return;
        _closed = true;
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
