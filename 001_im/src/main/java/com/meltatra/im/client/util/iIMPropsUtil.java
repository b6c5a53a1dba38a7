/*
 * Reads and writes messenger settings held in java.util.Properties. The login cache is loaded from
 * and stored to a file; its password is either left out of the file or written with a {b64} prefix
 * and read back in clear. The user settings are read through small typed getters that fall back to
 * a default when a value is absent or cannot be parsed. Numbered keys such as net.nms0 and
 * net.nms1 are gathered in numeric order by getList. Setters only change the Properties passed in.
 */
package com.meltatra.im.client.util;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Reads and writes the settings kept in Properties: the local login cache (messenger.properties,
 * keys net.*) and the user settings stored on the server.
 */
public class iIMPropsUtil {

    /** Marks a password stored encoded in the login cache. */
    private static final String PW_PREFIX = "{b64}";

    /**
     * The resource listed when the properties hold none, so getResourceListFromProperty never
     * returns an empty list.
     */
    public static final String DEFAULT_RESOURCE = "iIM";

    // ---------------------------------------------------------------- login cache

    /**
     * null when the file can't be read, so the caller keeps its properties.
     */
    public static Properties loadNLProperties(String file) {
        // Checked before opening, so a missing path returns null without printing an error.
        if (file == null || !new File(file).isFile()) {
            return null;
        }
        Properties p = new Properties();
        try {
            InputStream in = new FileInputStream(file);
            try {
                p.load(in);
            } finally {
                // Closed in finally, so the stream is released even when load throws on malformed
                // input.
                in.close();
            }
        } catch (Exception e) {
            System.out.println("iIMPropsUtil.loadNLProperties(): " + e);
            // Any read failure is only printed; returning null rather than a partly filled
            // Properties leaves the caller's values as they were.
            return null;
        }
        return p;
    }

    /**
     * Writes the properties to the file (none if null). Without auto login the password is left
     * out of the file; with encodePw it is written encoded. p itself is not changed.
     */
    public static void saveNetLertProperties(Properties p, String file, boolean autoLogin,
            boolean encodePw) {
        Properties out = new Properties();
        // Copies into a new Properties, so removing or encoding the password affects only what is
        // written, not the caller's p.
        out.putAll(p);
        if (!autoLogin) {
            // Without auto login no password reaches the file at all, whether encoded or not.
            out.remove("net.password");
        } else if (encodePw && out.getProperty("net.password") != null
                && !out.getProperty("net.password").startsWith(PW_PREFIX)) {
            // The prefix test keeps a value that is already encoded from being encoded twice. For
            // example, "abc" is stored as "{b64}YWJj", and getStoredPassword strips the prefix and
            // decodes it back.
            out.put("net.password", PW_PREFIX + Base64.getEncoder().encodeToString(
                    out.getProperty("net.password").getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        }
        // This null check comes after the password handling, so with no file the method returns
        // without writing anything.
        if (file == null) {
            return;
        }
        try {
            OutputStream os = new FileOutputStream(file);
            try {
                // store writes the comment "messenger" and a timestamp line ahead of the entries.
                out.store(os, "messenger");
            } finally {
                os.close();
            }
        } catch (Exception e) {
            // Write failures are printed and swallowed; the caller cannot tell from the method
            // whether the file was saved.
            System.out.println("iIMPropsUtil.saveNetLertProperties(): " + e);
        }
    }

    public static String getStoredUserName(Properties p, String def) {
        return p.getProperty("net.user", def);
    }

    public static void setStoredUsername(Properties p, String uid) {
        p.put("net.user", uid);
    }

    public static void setStoredPassword(Properties p, String pw) {
        // Stores the value as given; encoding happens only when saveNetLertProperties writes the
        // file with encodePw set.
        p.put("net.password", pw);
    }

    /**
     * The password in clear, whether it is kept encoded or not; null if there is none.
     */
    public static String getStoredPassword(Properties p) {
        String pw = p.getProperty("net.password");
        // Values without the prefix are returned as stored, so plain and encoded caches both read
        // back as clear text.
        if (pw != null && pw.startsWith(PW_PREFIX)) {
            pw = new String(Base64.getDecoder().decode(pw.substring(PW_PREFIX.length())),
                    java.nio.charset.StandardCharsets.UTF_8);
        }
        return pw;
    }

    /**
     * The values of key0, key1, ... in numeric order (numbers may be missing), or the plain key
     * when none is set.
     */
    private static Vector getList(Properties p, String key) {
        // A TreeMap keyed by Integer sorts numerically, so net.nms10 comes after net.nms2, which
        // string order would not do.
        TreeMap m = new TreeMap();
        for (Enumeration e = p.propertyNames(); e.hasMoreElements();) {
            String k = (String) e.nextElement();
            // The length check skips the bare key itself; it is used only as the fallback below.
            if (k.startsWith(key) && k.length() > key.length()) {
                try {
                    // Non-numeric suffixes throw and are ignored, as with net.nmsHost. Suffixes 2
                    // and 02 parse to the same number, so only one of their two values is kept.
                    m.put(Integer.valueOf(k.substring(key.length())), p.getProperty(k));
                } catch (NumberFormatException nfe) {
                }
            }
        }
        Vector v = new Vector();
        for (java.util.Iterator i = m.values().iterator(); i.hasNext();) {
            Object o = i.next();
            // Duplicate values are dropped and the first in numeric order is kept; for example,
            // nms0=a, nms1=b, nms2=a gives [a, b].
            if (!v.contains(o)) {
                v.addElement(o);
            }
        }
        // The plain key is consulted only when no numbered entry produced a value.
        if (v.isEmpty() && p.getProperty(key) != null) {
            v.addElement(p.getProperty(key));
        }
        return v;
    }

    public static Vector getServerListFromProperty(Properties p) {
        return getList(p, "net.nms");
    }

    /**
     * Never empty: without a stored resource the default one is listed.
     */
    public static Vector getResourceListFromProperty(Properties p) {
        Vector v = getList(p, "net.resource");
        // For example, properties with no net.resource keys at all yield [iIM].
        if (v.isEmpty()) {
            v.addElement(DEFAULT_RESOURCE);
        }
        return v;
    }

    // ---------------------------------------------------------------- user settings

    private static boolean getBoolean(Properties p, String key, boolean def) {
        String s = (p == null) ? null : p.getProperty(key);
        // Any value other than "true" (in any case, after trimming) reads as false; only an absent
        // key or a null p yields def.
        return (s == null) ? def : "true".equalsIgnoreCase(s.trim());
    }

    private static void setBoolean(Properties p, String key, boolean b) {
        p.put(key, String.valueOf(b));
    }

    private static int getInt(Properties p, String key, int def) {
        try {
            // A null p, a missing key (the null value makes trim throw) or text that is not a
            // number all land in the catch and return def.
            return Integer.parseInt(p.getProperty(key).trim());
        } catch (Exception e) {
            return def;
        }
    }

    private static String getString(Properties p, String key) {
        // Returns "" rather than null for a missing key, unlike getBackgroundTexture.
        return (p == null) ? "" : p.getProperty(key, "");
    }

    private static Color getColor(Properties p, String key, Color def) {
        try {
            // Color.decode accepts decimal, 0x, # and leading-zero octal forms, so "#FF0000" gives
            // red; any other text, or a missing key, returns def.
            return Color.decode(p.getProperty(key).trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static boolean getShowTrayIcon(Properties p) {
        return getBoolean(p, "show.trayicon", true);
    }

    public static void setShowTrayIcon(Properties p, boolean b) {
        setBoolean(p, "show.trayicon", b);
    }

    public static boolean isTopicAlertChannelEnabled(Properties p) {
        return getBoolean(p, "topic.alertchannel", false);
    }

    public static boolean getSetOfflineStatus(Properties p) {
        return getBoolean(p, "offline.status.prompt", false);
    }

    public static void setOfflineStatus(Properties p, boolean b) {
        setBoolean(p, "offline.status.prompt", b);
    }

    public static boolean getShowBuddyWin(Properties p) {
        return getBoolean(p, "show.contacts", true);
    }

    public static void setShowBuddyWin(Properties p, boolean b) {
        setBoolean(p, "show.contacts", b);
    }

    public static boolean getHideWhenMinimizedStatus(Properties p) {
        return getBoolean(p, "hide.minimized", false);
    }

    public static void setHideWhenMinimizedStatus(Properties p, boolean b) {
        setBoolean(p, "hide.minimized", b);
    }

    /**
     * 1 shows a popup when a contact's status changes, 0 doesn't.
     */
    public static int getShowUserStatusWin(Properties p) {
        return getInt(p, "show.statuschange", 0);
    }

    public static void setShowUserStatusWin(Properties p, int i) {
        p.put("show.statuschange", String.valueOf(i));
    }

    public static boolean getShowTopicEnabled(Properties p) {
        return getBoolean(p, "show.topics", false);
    }

    public static void setShowTopicEnabled(Properties p, boolean b) {
        setBoolean(p, "show.topics", b);
    }

    public static int getCommunicatorFontSize(Properties p) {
        return getInt(p, "communicator.fontsize", 12);
    }

    public static Color getCommunicatorFontColor(Properties p) {
        return getColor(p, "communicator.fontcolor", Color.black);
    }

    /**
     * The name of the background texture, or null for none.
     */
    public static String getBackgroundTexture(Properties p) {
        String s = (p == null) ? null : p.getProperty("background.texture");
        // A value of only whitespace counts as unset, and a set value is returned trimmed.
        return (s == null || s.trim().length() == 0) ? null : s.trim();
    }

    public static int getChatFontSize(Properties p) {
        return getInt(p, "chat.fontsize", 12);
    }

    public static Color getChatFontColor(Properties p) {
        return getColor(p, "chat.fontcolor", Color.black);
    }

    public static boolean getChatEnterSend(Properties p) {
        return getBoolean(p, "chat.entersend", true);
    }

    /**
     * true: chats share one tabbed window.
     */
    public static boolean getChatTab(Properties p) {
        return getBoolean(p, "chat.tabbed", true);
    }

    public static void setChatTab(Properties p, boolean b) {
        setBoolean(p, "chat.tabbed", b);
    }

    public static boolean isArchiveEnabled(Properties p) {
        return isArchiveOptionEnabled(p, 1);
    }

    public static void setArchiveEnabled(Properties p, boolean b) {
        setArchiveOptionEnabled(p, 1, b);
    }

    /**
     * Options are bits, as the server reads archive.options: 1 enabled, 2 conferences, 4 alerts,
     * 8 polls, 30 everything.
     */
    public static boolean isArchiveOptionEnabled(Properties p, int option) {
        // True only when all bits of option are set: with archive.options=3, options 1, 2 and 3
        // are true and 4 is false.
        return (getInt(p, "archive.options", 0) & option) == option;
    }

    public static void setArchiveOptionEnabled(Properties p, int option, boolean b) {
        int v = getInt(p, "archive.options", 0);
        // Sets or clears only the given bits and keeps the rest. For example, clearing 4 from 5
        // stores 1, and setting 2 on 1 stores 3.
        p.put("archive.options", String.valueOf(b ? (v | option) : (v & ~option)));
    }

    public static boolean getCalendarReminder(Properties p) {
        return getBoolean(p, "calendar.reminder", true);
    }

    public static void setCalendarReminder(Properties p, boolean b) {
        setBoolean(p, "calendar.reminder", b);
    }

    public static String getForwardEmailAddr(Properties p) {
        return getString(p, "forward.email");
    }

    public static void setForwardEmailAddr(Properties p, String s) {
        // s must not be null: Properties is a Hashtable and rejects null values.
        p.put("forward.email", s);
    }

    public static String getForwardPagerAddr(Properties p) {
        return getString(p, "forward.pager");
    }

    public static void setForwardPagerAddr(Properties p, String s) {
        p.put("forward.pager", s);
    }

    public static boolean getForwardEmailStatus(Properties p) {
        return getBoolean(p, "forward.email.enabled", false);
    }

    public static void setForwardEmailStatus(Properties p, boolean b) {
        setBoolean(p, "forward.email.enabled", b);
    }

    public static boolean getForwardPagerStatus(Properties p) {
        return getBoolean(p, "forward.pager.enabled", false);
    }

    public static void setForwardPagerStatus(Properties p, boolean b) {
        setBoolean(p, "forward.pager.enabled", b);
    }

    public static boolean getRequestAlertDeliveryStatus(Properties p) {
        return getBoolean(p, "alert.deliverystatus", false);
    }

    public static void setRequestAlertDeliveryStatus(Properties p, boolean b) {
        setBoolean(p, "alert.deliverystatus", b);
    }

    public static boolean getDeliverOldAlertStatus(Properties p) {
        return getBoolean(p, "alert.deliverold", true);
    }

    public static void setDeliverOldAlertStatus(Properties p, boolean b) {
        setBoolean(p, "alert.deliverold", b);
    }
}
