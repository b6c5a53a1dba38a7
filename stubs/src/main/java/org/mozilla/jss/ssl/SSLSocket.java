/* Stand-in for the JSS (NSS for Java) SSLSocket, written from this project's calls: NSS cannot be had, so no such socket can be made. */
package org.mozilla.jss.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class SSLSocket extends Socket {
    public static class CipherPolicy {
        public static final CipherPolicy DOMESTIC = new CipherPolicy();

        private CipherPolicy() {
        }
    }

    public static void setCipherPolicy(CipherPolicy policy) throws SocketException {
    }

    public SSLSocket(String host, int port, InetAddress localAddr, int localPort,
            SSLCertificateApprovalCallback certApprovalCallback,
            SSLClientCertificateSelectionCallback clientCertSelectionCallback) throws IOException {
        throw new IOException("NSS not available");
    }
}
