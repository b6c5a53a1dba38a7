/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.util;

import java.util.Base64;

/** Byte-to-text encodings. */
public abstract class ByteCodec {
    public static class Base64Codec extends ByteCodec {
        public String encode(byte[] b, int off, int len) {
            byte[] p = off == 0 && len == b.length ? b : java.util.Arrays.copyOfRange(b, off, off + len);
            return Base64.getEncoder().encodeToString(p);
        }
    }

    public static class HexCodec extends ByteCodec {
        public String encode(byte[] b) {
            StringBuilder sb = new StringBuilder(b.length * 2);
            for (byte x : b) sb.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
            return sb.toString();
        }
    }
}
