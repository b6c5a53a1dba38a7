package com.meltatra.im.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.activation.DataSource;

/**
 * Mail part content held in memory (Email attachments and html bodies).
 */
public class ByteArrayDataSource implements DataSource {
    private byte[] _data;
    private String _type;

    public ByteArrayDataSource(byte[] data, String contentType) {
        _data = data;
        _type = contentType;
    }

    /**
     * The text is stored in the given charset, which is also named in the content type.
     */
    public ByteArrayDataSource(String text, String contentType, String charset) {
        _data = text.getBytes(Charset.forName(charset));
        _type = contentType + "; charset=" + charset;
    }

    public InputStream getInputStream() throws IOException {
        return new ByteArrayInputStream(_data);
    }

    public OutputStream getOutputStream() throws IOException {
        throw new IOException("read-only data source");
    }

    public String getContentType() {
        return _type;
    }

    public String getName() {
        return "ByteArrayDataSource";
    }
}
