package com.sun.im.service.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

/**
 * String helpers: booleans, substitution, sorting and address parts.
 */
public final class StringUtility {

    public static String lineSeparator = System.getProperty("line.separator", "\n");

    /** Characters that may not stand in the local part of an address, quoted as \hh. */
    private static final String SPECIAL = " \"&'/:<>@\\";

    /** Orders by the string form, ignoring case. */
    private static final Comparator BY_STRING = new Comparator() {
        public int compare(Object a, Object b) {
            return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
        }
    };

    private StringUtility() {
    }

    /**
     * @return the value of "true" or "false", in any case
     * @throws IllegalArgumentException for any other value, null included
     */
    public static boolean getBoolean(String s) {
        if (s != null) {
            s = s.trim();
            if (s.equalsIgnoreCase("true")) return true;
            if (s.equalsIgnoreCase("false")) return false;
        }
        throw new IllegalArgumentException("not a boolean: " + s);
    }

    /** Like getBoolean(String), but gives def for a value that is not a boolean. */
    public static boolean getBoolean(String s, boolean def) {
        try {
            return getBoolean(s);
        } catch (IllegalArgumentException e) {
            return def;
        }
    }

    /** Replaces every occurrence of macro in s by value. */
    public static String substitute(String s, String macro, String value) {
        if (s == null || macro == null || macro.length() == 0) return s;
        StringBuffer sb = new StringBuffer();
        int start = 0;
        for (int i; (i = s.indexOf(macro, start)) >= 0; start = i + macro.length()) {
            sb.append(s, start, i).append(value);
        }
        return sb.append(s.substring(start)).toString();
    }

    /** Replaces every occurrence of from by to in s. */
    public static String replaceString(String from, String to, String s) {
        return substitute(s, from, to);
    }

    /** Sorts the array in place by string form, ignoring case, and returns it. */
    public static Object[] sort(Object[] a) {
        if (a != null) Arrays.sort(a, BY_STRING);
        return a;
    }

    /** Sorts the vector in place by string form, ignoring case, and returns it. */
    public static Vector sort(Vector v) {
        if (v != null) Collections.sort(v, BY_STRING);
        return v;
    }

    /** The part before '@', or the whole address. */
    public static String getLocalPartFromAddress(String address) {
        int i = address.indexOf('@');
        return i < 0 ? address : address.substring(0, i);
    }

    /** The domain after '@' without a resource, or def if there is no '@'. */
    public static String getDomainFromAddress(String address, String def) {
        int i = address == null ? -1 : address.indexOf('@');
        return i < 0 ? def : removeResource(address.substring(i + 1));
    }

    /** Appends "@domain" to an address that has no domain. */
    public static String appendDomainToAddress(String address, String domain) {
        if (address.indexOf('@') >= 0 || domain == null) return address;
        return address + "@" + domain;
    }

    /** The address without "/resource". */
    public static String removeResource(String address) {
        int i = address.indexOf('/');
        return i < 0 ? address : address.substring(0, i);
    }

    /** The text after the first '/', or null. */
    public static String getResource(String address) {
        int i = address.indexOf('/');
        return i < 0 ? null : address.substring(i + 1);
    }

    /** Quotes the characters an address local part may not hold as \hh. */
    public static String quoteSpecialCharacters(String s) {
        if (s == null) return null;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (SPECIAL.indexOf(c) >= 0) {
                sb.append('\\').append(Integer.toHexString(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The inverse of quoteSpecialCharacters. */
    public static String unquoteSpecialCharacters(String s) {
        if (s == null) return null;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 3 <= s.length()) {
                try {
                    char q = (char) Integer.parseInt(s.substring(i + 1, i + 3), 16);
                    if (SPECIAL.indexOf(q) >= 0) {
                        sb.append(q);
                        i += 2;
                        continue;
                    }
                } catch (NumberFormatException e) {
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** The first value of a Collection, a String, or null. */
    public static String getFirstAttr(Object o) {
        if (o instanceof Collection) {
            Iterator i = ((Collection) o).iterator();
            o = i.hasNext() ? i.next() : null;
        }
        return o == null ? null : o.toString();
    }

    public static boolean isValidEmailAddress(String s) {
        return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");
    }

    public static boolean isValidPhoneNumber(String s) {
        return s != null && s.matches("\\+?[0-9 ().-]*[0-9][0-9 ().-]*");
    }
}
