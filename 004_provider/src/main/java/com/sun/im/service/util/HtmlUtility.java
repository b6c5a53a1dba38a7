package com.sun.im.service.util;

/**
 * HTML helpers for message text.
 */
public final class HtmlUtility {

    private HtmlUtility() {
    }

    /** Escapes the characters that are markup in HTML. */
    public static String escape(String s) {
        if (s == null) return null;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Replaces the text, as it appears escaped in html, by replacement. Text inside tags is left
     * alone, so a shortcut such as ":>" never changes markup.
     */
    public static String substitute(String html, String text, String replacement) {
        String t = escape(text);
        if (html == null || t == null || t.length() == 0) return html;
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < html.length()) {
            if (html.charAt(i) == '<') {
                int e = html.indexOf('>', i);
                if (e < 0) e = html.length() - 1;
                sb.append(html, i, e + 1);
                i = e + 1;
            } else if (html.startsWith(t, i)) {
                sb.append(replacement);
                i += t.length();
            } else {
                sb.append(html.charAt(i++));
            }
        }
        return sb.toString();
    }

    public static String createImageTag(String url, String alt) {
        return "<img src=\"" + escape(url) + "\" alt=\"" + escape(alt) + "\">";
    }

    /** The content of the body element, or the whole text if it has none. */
    public static String getBody(String html) {
        if (html == null) return null;
        String l = html.toLowerCase();
        int b = l.indexOf("<body");
        if (b < 0) return html;
        b = l.indexOf('>', b) + 1;
        int e = l.lastIndexOf("</body");
        return html.substring(b, e < b ? html.length() : e).trim();
    }
}
