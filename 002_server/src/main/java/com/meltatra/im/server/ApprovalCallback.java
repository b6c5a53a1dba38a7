package com.meltatra.im.server;

import org.mozilla.jss.ssl.SSLCertificateApprovalCallback;

/**
 * Approves the certificates of the servers that outgoing server-to-server SSL connections reach.
 * All are trusted when the system property com.meltatra.im.trust_all_server_certs is "true"
 * (set from iim_server.trust_all_cert when SSL is initialized).
 */
public class ApprovalCallback implements SSLCertificateApprovalCallback {
    final boolean _trustAll = Boolean.getBoolean("com.meltatra.im.trust_all_server_certs");

    /**
     * A new one per connection, so that it sees the property as it is then.
     */
    public static SSLCertificateApprovalCallback getInstance() {
        return new ApprovalCallback();
    }
}
