/* Stand-in for the JSS (NSS for Java) SSLClientCertificateSelectionCallback, written from this project's calls: NSS is not here, so nothing asks it to choose a certificate. */
package org.mozilla.jss.ssl;

public interface SSLClientCertificateSelectionCallback {
}
