package com.sun.im.service.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A host and port parsed from "host:port", "host" or "port".
 */
public class HostPort {

    private String _host;
    private int _port;

    /** A missing port gives defaultPort; a missing host gives null. */
    public HostPort(String spec, int defaultPort) {
        _port = defaultPort;
        if (spec == null) return;
        spec = spec.trim();
        int i = spec.lastIndexOf(':');
        String port = spec;
        if (i >= 0) {
            _host = spec.substring(0, i);
            port = spec.substring(i + 1);
        }
        try {
            _port = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            if (i < 0) _host = spec;
        }
        if (_host != null && _host.length() == 0) _host = null;
    }

    /** The host name, or null if none was given. */
    public String getHostName() {
        return _host;
    }

    /** The host's address, or null (any address) if no host was given. */
    public InetAddress getHost() throws UnknownHostException {
        return _host == null ? null : InetAddress.getByName(_host);
    }

    public int getPort() {
        return _port;
    }

    /** "host:port", with localhost if no host was given. */
    public String toString() {
        return (_host == null ? "localhost" : _host) + ":" + _port;
    }
}
