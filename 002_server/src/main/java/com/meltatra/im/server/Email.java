/*
 * Sends mail through JavaMail with settings fixed once in the static initializer. That initializer
 * writes the MIME charset and the SMTP host and port into the JVM-wide system properties, and
 * loads a language-to-charset table from the config directory. Each send picks a charset for the
 * caller's language and uses it for the sender display name, subject, body and attachment file
 * names. The body is either a single text part or a multipart body with one part per attachment.
 * Errors are logged and swallowed, so callers get no sign of a failed delivery.
 */
package com.meltatra.im.server;

import com.sun.im.service.util.HostPort;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.MimetypesFileTypeMap;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;

public class Email {
    public static final String SMTPHOST = "iim.smtpserver";
    /**
     * This is the system properties object itself, so the puts below change properties for the
     * whole JVM.
     */
    static Properties javamailProperties = System.getProperties();
    
    // this is the default charset in mime style
    private static String defaultCharset = 
        MimeUtility.mimeCharset(MimeUtility.getDefaultJavaCharset()); // by default use system set
    
    private static final String mailCharsetName = "iim.mail.charset"; //config property name of default charset
    
    private static MimetypesFileTypeMap mimeTypes;
    
    static {
        Log.info("Default platform mail charset: " + defaultCharset);
        
        ServerConfig sc = ServerConfig.getServerConfig();        
        // Without server settings only the platform charset stands, and no SMTP host or port is
        // set.
        if (sc != null) { 
            // A configured charset replaces the platform one.
            defaultCharset = sc.getSetting(mailCharsetName, defaultCharset);
            Log.info("mail mime charset: " + defaultCharset);
            javamailProperties.put("mail.mime.charset", defaultCharset);  // set it only once here
            
            String s = sc.getSetting(SMTPHOST, null);
            if (s != null) {
                // the port defaults to 25 when the setting has none
                HostPort hp = new HostPort(s, 25);
                javamailProperties.put("mail.smtp.port", Integer.toString(hp.getPort()));
                // The host is set only when the parsed setting yields one; the port is set either
                // way.
                if (hp.getHostName() != null) {
                    javamailProperties.put("mail.smtp.host", hp.getHostName());
                }
            }
        }
        mimeTypes = new MimetypesFileTypeMap();
        
        // Assigned here because this block runs before the field declaration further down. That
        // declaration has no initializer, so the loaded table survives; adding one would overwrite
        // it.
        langCharsetMap = new Properties();
        loadLangCharsetMap();
    }
    
    /**
     * The first part is the text; the others follow the iteration order of the attachments map,
     * which maps file name to raw bytes. A null map would throw here, so only the multipart send
     * path passes a map.
     */
    private static void setMultipartContent(MimePart message, String text, boolean html, Map attachments, String charset) throws MessagingException, IOException {
        /* MIME content and Multi-part and Attachments */
        MimeMultipart parts = new MimeMultipart();
        InternetHeaders headers = new InternetHeaders();
        
        if (html) {
            headers.addHeader("Content-type", "text/html");
        } else {
            headers.addHeader("Content-type", "text/plain");
        }
        
        // the first part containing the body text
        MimeBodyPart textPart = new MimeBodyPart(headers, null);
        setTextContent(textPart, text, html, charset);
        parts.addBodyPart(textPart);
        
        Iterator i = attachments.keySet().iterator();
        
        while (i.hasNext()) {
            String filename = (String)i.next();
            
            headers = new InternetHeaders();
            // The content type comes from the file name's extension; a name the map does not know
            // yields application/octet-stream.
            String ctype = mimeTypes.getContentType(filename);
            headers.addHeader("Content-type", ctype);
            byte[] payload = (byte[])attachments.get(filename);
            MimeBodyPart part = new MimeBodyPart(headers, payload);
            
            // The data handler replaces the bytes given to the constructor as the part's content.
            part.setDataHandler(new DataHandler(new ByteArrayDataSource(payload, ctype)));
            
            Log.debug("[Email] attachment: " + filename + " size=" + payload.length + " type=" + ctype);
            
            // Encoded so that non-ASCII file names survive in the header.
            part.setFileName(MimeUtility.encodeWord(filename, charset, null));  // encode filename with charset specified
            parts.addBodyPart(part);
        }
        message.setContent(parts);
    }
    
    /**
     * HTML goes through a data source that carries the charset; plain text uses setText, which
     * labels the part text/plain with that charset.
     */
    private static void setTextContent(MimePart part, String text, boolean html, String charset) throws MessagingException {
        if (html) {
            part.setDataHandler(new DataHandler(new ByteArrayDataSource(text, "text/html", charset)));
        } else {            
            part.setText(text, charset);
        }
    }
    
    public static void send(String from, String fromDisplayName, String to, String subj, String text, boolean html, boolean multipart, Map attachments, String lang) {
        // getDefaultInstance returns the same session after the first call, so later property
        // changes do not reach it.
        Session session = Session.getDefaultInstance(javamailProperties, null);
        
        String charset = getMimeCharset(lang);
        
        try {
            MimeMessage msg = new MimeMessage(session);
            InternetAddress fromAddr;
            if (fromDisplayName != null) {
                // The display name is encoded in the language's charset; without one only the bare
                // address is used.
                fromAddr = new InternetAddress(from, fromDisplayName, charset);
            } else {
                fromAddr = new InternetAddress(from);
            }
            msg.setFrom(fromAddr);
            InternetAddress[] toAddr = { new InternetAddress(to) };
            
            msg.setRecipients(Message.RecipientType.TO, toAddr);
            msg.setSubject(MimeUtility.encodeWord(subj, charset, null));
            
            if (multipart) {
                setMultipartContent(msg, text, html, attachments, charset);
            } else {
                setTextContent(msg, text, html, charset);
            }
            
            // Any failure, from address parsing to delivery, lands in the catch below.
            Transport.send(msg);
            
            Log.info("sent email message to " + to + " from " + from);
        } catch (Exception e) {
            Log.printStackTrace(e);
            Log.warning("error sending email to " + to + " from " + from + " : " + e.toString());
        }
    }
    
    public static void sendWithAttachment(String fromAddress, String fromDisplayName, String to, String subj, String text, boolean html, Map attachments, String lang) {
        send(fromAddress, fromDisplayName, to, subj, text, html, true, attachments, lang);
    }
    
    /**
     * Single-part variant: the null map is never read because multipart is false.
     */
    public static void send(String fromAddress, String fromDisplayName, String to, String subj, String text, boolean html, String lang) {
        send(fromAddress, fromDisplayName, to, subj, text, html, false, null, lang);
    }
    
    static final String langCharsetFile = "charset.properties"; //locale=mailcharset
    
    static Properties langCharsetMap ;
    
    /**
     * A missing or unreadable file is logged and leaves the table empty, so every language falls
     * back to the default charset.
     */
    private static void loadLangCharsetMap() {
        try {
            File f = new File(NMS.getConfigDir() + File.separator + langCharsetFile);
            FileInputStream is= new FileInputStream(f);
            try {
                langCharsetMap.load(is);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            Log.error("Could not load charset.properties file " + e.toString());
        }
    }
    
    // convert local language setting to the appropriate charset for
    // mail headers
    public static String getMimeCharset(String lang) {
        // Lookup is by exact key: if the file holds ja=X, 'ja' returns X, while 'ja_JP' without an
        // entry of its own returns the default. A null language also returns the default.
        if (lang != null) {
            String c = langCharsetMap.getProperty(lang);
            if (c != null)
                return c;
        }
        
        return defaultCharset;
    }
    
}
