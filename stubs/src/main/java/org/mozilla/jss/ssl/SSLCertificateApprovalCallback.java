/* Stand-in for the JSS (NSS for Java) SSLCertificateApprovalCallback, written from this project's calls: NSS is not here, so nothing asks it to approve a certificate. */
package org.mozilla.jss.ssl;

public interface SSLCertificateApprovalCallback {
}
