/* Stand-in for the JSS (NSS for Java) CryptoManager, written from this project's calls: NSS cannot be had, so initializing it fails and the JDK's own SSL (a JKS key store) is the working path. */
package org.mozilla.jss;

import java.security.GeneralSecurityException;

import org.mozilla.jss.crypto.AlreadyInitializedException;
import org.mozilla.jss.util.PasswordCallback;

public class CryptoManager {
    public static class InitializationValues {
        public PasswordCallback passwordCallback;

        public InitializationValues(String configDir) {
        }

        public InitializationValues(String configDir, String certPrefix, String keyPrefix, String secmodName) {
        }
    }

    public static void initialize(InitializationValues values)
            throws KeyDatabaseException, CertDatabaseException, AlreadyInitializedException, GeneralSecurityException {
        throw new GeneralSecurityException("NSS not available");
    }
}
