/* Stand-in for the JSS (NSS for Java) CertDatabaseException, written from this project's calls. */
package org.mozilla.jss;

public class CertDatabaseException extends Exception {
    public CertDatabaseException(String message) { super(message); }
}
