/*
 * Keeps a part's content as either a string or a byte array, never both, since each setter clears
 * the other; the getters convert between the two on demand using the stored encoding or UTF-8.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.MessagePart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Content held as text or as bytes, with its type (default text/plain) and name.
 */
public class XMPPMessagePart implements MessagePart {

    protected String _content;
    protected byte[] _bytes;
    protected String _contentType = "text/plain";
    protected String _contentName;
    protected String _encoding;

    public int getSize() {
        // Bytes count as stored, while text counts UTF-16 chars, so "é" has size 1 although it
        // takes two bytes in UTF-8.
        if (_bytes != null) return _bytes.length;
        return _content == null ? 0 : _content.length();
    }

    public String getContentID() {
        return null;
    }

    public String getContentEncoding() {
        return _encoding;
    }

    public String getContentName() {
        return _contentName;
    }

    public InputStream getInputStream() throws CollaborationException {
        return new ByteArrayInputStream(getBytes(null));
    }

    public String getContent() throws CollaborationException {
        // Returns text as it was set, or null when there is no content; otherwise decodes the
        // bytes with the stored encoding, or UTF-8 when none is stored.
        if (_content != null || _bytes == null) return _content;
        try {
            return new String(_bytes, _encoding != null ? _encoding : "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new CollaborationException(e.toString());
        }
    }

    public String getContent(String contentType) throws CollaborationException {
        // The requested type is ignored and the content is returned as stored.
        return getContent();
    }

    public byte[] getBytes(String encoding) throws CollaborationException {
        // Stored bytes come back as the same array, whatever encoding is asked for; the argument
        // only matters for text.
        if (_bytes != null) return _bytes;
        try {
            return _content == null ? new byte[0] : _content.getBytes(encoding != null ? encoding : "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new CollaborationException(e.toString());
        }
    }

    public String getContentType() {
        return _contentType;
    }

    public void setContent(byte[] content, String encoding) throws CollaborationException {
        _bytes = content;
        _content = null;
        _encoding = encoding;
    }

    public void setContent(InputStream is, String encoding) throws CollaborationException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            // Reads the stream to its end into memory; the stream is left open for the caller to
            // close.
            is.transferTo(b);
        } catch (IOException e) {
            throw new CollaborationException(e.toString());
        }
        setContent(b.toByteArray(), encoding);
    }

    public void setContent(String content) throws CollaborationException {
        // _encoding is left unchanged and is still reported by getContentEncoding().
        _content = content;
        _bytes = null;
    }

    public void setContent(String content, String contentType) throws CollaborationException {
        setContent(content);
        _contentType = contentType;
    }

    public void clearContent() throws CollaborationException {
        // Type, name and encoding stay as they were.
        _content = null;
        _bytes = null;
    }

    public void setContentType(String contentType) throws CollaborationException {
        _contentType = contentType;
    }

    public void setContentName(String name) throws CollaborationException {
        _contentName = name;
    }
}
