/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.dialback;

import java.security.SecureRandom;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.util.DigestHash;

public class DialbackUtilities {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String SECRET = Long.toHexString(RANDOM.nextLong());

    /** A fresh key for the stream; it is kept by the caller and checked with validate(). */
    public static String generateDialbackKey(String streamId) {
        return DigestHash.SHA1.hash(SECRET + ":" + streamId + ":" + Long.toHexString(RANDOM.nextLong()));
    }

    /** True when the verify request names the key we sent, from the peer we sent it to, to us. */
    public static boolean validate(DialbackResult sent, Packet verify) {
        String k1 = sent.normalizeTrimText(), k2 = verify.normalizeTrimText();
        return k1.length() > 0 && k1.equals(k2) && same(sent.getTo(), verify.getFrom()) && same(sent.getFrom(), verify.getTo());
    }

    private static boolean same(JID a, JID b) { return a != null && b != null && a.equals(b); }
}
