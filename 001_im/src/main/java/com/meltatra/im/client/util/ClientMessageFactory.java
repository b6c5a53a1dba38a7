package com.meltatra.im.client.util;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;
import com.sun.im.service.util.HtmlUtility;

/**
 * Reads the client's view of messages.
 */
public class ClientMessageFactory {

    /**
     * The subject header, or null.
     */
    public static String getSubject(Message m) {
        try {
            return m.getHeader("subject");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The part as HTML: HTML parts as they are, other text escaped with its line breaks kept.
     */
    public static String getHTMLContent(MessagePart p) throws CollaborationException {
        String content = p.getContent();
        if (content == null) {
            return "";
        }
        String type = p.getContentType();
        if (type != null && type.toLowerCase().startsWith("text/html")) {
            return content;
        }
        return HtmlUtility.escape(content).replaceAll("\r?\n", "<br>");
    }
}
