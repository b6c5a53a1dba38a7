/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** A message digest of a string's UTF-8 bytes, as lowercase hex. */
public class DigestHash {
    public static final DigestHash SHA1 = new DigestHash("SHA-1");
    private final String algorithm;

    private DigestHash(String algorithm) { this.algorithm = algorithm; }

    public String hash(String s) {
        try {
            return new ByteCodec.HexCodec().encode(MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
