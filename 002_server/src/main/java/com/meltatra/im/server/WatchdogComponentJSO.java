/*
 * Probes a component through its XMPP port, on top of the process check in WatchdogComponent.
 * checkOperational opens a TCP or TLS connection and sends a jabber:client stream header addressed
 * to the configured domain. It reports the component operational only if the reply contains a
 * stream header. The result is stored in _operational and also returned, and the socket is always
 * closed.
 */
package com.meltatra.im.server;

import com.sun.im.service.util.HostPort;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Watches a component that speaks XMPP on a port (the server or the multiplexor): besides the
 * running process, the port must answer a client stream header with its own header.
 */
public class WatchdogComponentJSO extends WatchdogComponent {
    /**
     * Milliseconds, used both as the connect timeout and as the read timeout.
     */
    static final int TIMEOUT = 10000;

    private boolean _useSSL;
    private HostPort _hp;

    WatchdogComponentJSO(boolean useSSL, String configFile, String pidFileName, String module, HostPort hp) {
        super(configFile, pidFileName, module);
        _useSSL = useSSL;
        _hp = hp;
    }

    /**
     * Without the flag the probe uses a plain socket.
     */
    WatchdogComponentJSO(String configFile, String pidFileName, String module, HostPort hp) {
        this(false, configFile, pidFileName, module, hp);
    }

    protected boolean checkOperational() {
        // Cleared first so that any exception leaves the component marked not operational.
        _operational = false;
        String host = (_hp.getHostName() != null) ? _hp.getHostName() : "localhost";
        // The header is addressed to the configured server domain, falling back to the host being
        // probed.
        String domain = ServerConfig.getServerConfig().getSetting("iim_server.domainname", host);
        Socket s = null;
        try {
            s = _useSSL ? trustingContext().getSocketFactory().createSocket() : new Socket();
            s.connect(new InetSocketAddress(host, _hp.getPort()), TIMEOUT);
            s.setSoTimeout(TIMEOUT);
            OutputStream out = s.getOutputStream();
            out.write(("<?xml version='1.0'?><stream:stream to='" + domain
                    + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
                    + " version='1.0'>").getBytes("UTF-8"));
            out.flush();
            InputStream in = s.getInputStream();
            StringBuffer reply = new StringBuffer();
            byte[] b = new byte[1024];
            // Reads until "stream:stream" appears, the stream ends, or about 8 KB have arrived. A
            // read that times out throws, and it is logged below as no answer.
            for (int n; reply.length() < 8192 && reply.indexOf("stream:stream") < 0 && (n = in.read(b)) > 0;) {
                reply.append(new String(b, 0, n, "UTF-8"));
            }
            _operational = reply.indexOf("stream:stream") >= 0;
            if (_operational) {
                // The stream is closed properly so the component does not log an aborted
                // connection.
                out.write("</stream:stream>".getBytes("UTF-8"));
                out.flush();
            } else {
                Log.warning("[Watchdog] " + getModule() + " at " + host + ":" + _hp.getPort() + " gave no stream header");
            }
        } catch (Exception e) {
            Log.warning("[Watchdog] " + getModule() + " at " + host + ":" + _hp.getPort() + " does not answer: " + e);
        } finally {
            try {
                if (s != null) s.close();
            } catch (Exception e) {
            }
        }
        return _operational;
    }

    /**
     * The watched component is our own, so its certificate is not checked.
     */
    private static SSLContext trustingContext() throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String type) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } }, null);
        return ctx;
    }
}
