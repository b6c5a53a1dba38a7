/*
 * Parses one LDIF text stream into a case-insensitive JNDI attribute set, all during construction.
 * The constructor joins continuation lines onto the pending logical line and hands each finished
 * line to add, which splits it at the first colon, base64-decodes "::" values, drops the dn and
 * appends the value under its attribute name.
 */
package com.meltatra.im.server.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Base64;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

/**
 * Reads one LDIF entry: "name: value" lines, continuation lines starting with a space, "name:: "
 * for base64 values and '#' comments. The dn line is skipped.
 */
public class RenegadeLDIF {

    /**
     * Built with ignoreCase true, so "CN" and "cn" lines land in the same attribute.
     */
    private Attributes _attributes = new BasicAttributes(true);

    public RenegadeLDIF(InputStream is) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        String line, current = null;
        while ((line = r.readLine()) != null) {
            // A space-led line only continues when a line is pending; after a blank or '#' line it
            // starts a new logical line instead.
            if (line.startsWith(" ") && current != null) {
                current += line.substring(1);
                continue;
            }
            // Flushes the previous logical line before the new one replaces it; the call after the
            // loop flushes the last one.
            add(current);
            current = (line.trim().length() == 0 || line.startsWith("#")) ? null : line;
        }
        add(current);
        r.close();
    }

    private void add(String line) throws IOException {
        if (line == null) return;
        int i = line.indexOf(':');
        if (i <= 0) return;
        String name = line.substring(0, i).trim();
        String value;
        // For "cn:: eA==" the first colon is at 2, "::" starts there, and the text after index 4
        // is decoded; "mail: a@b" takes the plain branch with value "a@b".
        if (line.startsWith("::", i)) {
            value = new String(Base64.getDecoder().decode(line.substring(i + 2).trim()), "UTF-8");
        } else {
            value = line.substring(i + 1).trim();
        }
        if (name.equalsIgnoreCase("dn")) return;
        Attribute a = _attributes.get(name);
        if (a == null) {
            a = new BasicAttribute(name);
            _attributes.put(a);
        }
        // Repeated names collect into one attribute; since it is unordered, JNDI ignores a value
        // it already holds.
        a.add(value);
    }

    public Attributes attributes() {
        return _attributes;
    }
}
