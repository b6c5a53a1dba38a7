/*
 * Describes one content part of a message. The getters give its size, type, encoding and name, and
 * its content as a stream, string or bytes. The setters replace that content from bytes, a stream
 * or a string, or clear it. ReadOnlyMessage extends this type, so a message's own body is read and
 * written through these same calls.
 */
package com.sun.im.service;

import java.io.InputStream;

/**
 * One content part of a message: a text body or an attachment.
 */
public interface MessagePart {

    public int getSize();

    public String getContentID();

    public String getContentEncoding();

    public String getContentName();

    public InputStream getInputStream() throws CollaborationException;

    public String getContent() throws CollaborationException;

    public String getContent(String contentType) throws CollaborationException;

    public byte[] getBytes(String encoding) throws CollaborationException;

    public String getContentType();

    public void setContent(byte[] content, String encoding) throws CollaborationException;

    public void setContent(InputStream is, String encoding) throws CollaborationException;

    public void setContent(String content) throws CollaborationException;

    public void setContent(String content, String contentType) throws CollaborationException;

    public void clearContent() throws CollaborationException;

    public void setContentType(String contentType) throws CollaborationException;

    public void setContentName(String name) throws CollaborationException;
}
