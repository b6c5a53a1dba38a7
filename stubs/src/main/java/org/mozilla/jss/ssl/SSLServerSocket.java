/* Stand-in for the JSS (NSS for Java) SSLServerSocket, written from this project's calls: NSS cannot be had, so no such socket can be made. */
package org.mozilla.jss.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;

public class SSLServerSocket extends ServerSocket {
    public SSLServerSocket(int port, int backlog, InetAddress bindAddr) throws IOException {
        throw new IOException("NSS not available");
    }

    public static void configServerSessionIDCache(int maxEntries, int ssl2Timeout, int ssl3Timeout, String directory)
            throws SocketException {
    }

    public void setServerCertNickname(String nickname) throws SocketException {
    }
}
