/* Stand-in for the JSS (NSS for Java) KeyDatabaseException, written from this project's calls. */
package org.mozilla.jss;

public class KeyDatabaseException extends Exception {
    public KeyDatabaseException(String message) { super(message); }
}
