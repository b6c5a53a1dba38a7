/* Stand-in for the JSS (NSS for Java) AlreadyInitializedException, written from this project's calls. */
package org.mozilla.jss.crypto;

public class AlreadyInitializedException extends Exception {
    public AlreadyInitializedException(String message) { super(message); }
}
