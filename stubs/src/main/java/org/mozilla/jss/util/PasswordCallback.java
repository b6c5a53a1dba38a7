/* Stand-in for the JSS (NSS for Java) PasswordCallback, written from this project's calls: NSS is not here, so nothing asks it for a password. */
package org.mozilla.jss.util;

public interface PasswordCallback {
}
