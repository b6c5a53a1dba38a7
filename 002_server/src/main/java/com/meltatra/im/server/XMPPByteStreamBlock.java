package com.meltatra.im.server;

import com.sun.im.provider.ByteStreamBlock;
import com.sun.im.provider.ByteStreamFilter;

import java.util.Base64;
import java.util.Iterator;

import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamElement;

/**
 * One IBB data element of a byte stream, handed to every content filter.
 */
public class XMPPByteStreamBlock implements ByteStreamBlock {
    private StreamEndPoint _session;
    private Packet _packet;
    private StreamElement _data;
    private XMPPByteStream _stream;

    public XMPPByteStreamBlock(StreamEndPoint session, Packet packet, StreamElement data,
            AbstractHandler handler, XMPPByteStream stream) {
        _session = session;
        _packet = packet;
        _data = data;
        _stream = stream;
    }

    /**
     * A filter that throws does not keep the others from the block.
     */
    public void process() {
        for (Iterator i = ContentFilters.iterator(); i.hasNext();) {
            try {
                ((ByteStreamFilter) i.next()).processData(_stream, this);
            } catch (Exception e) {
                Log.printStackTrace(e);
            }
        }
    }

    public Packet getPacket() {
        return _packet;
    }

    /**
     * The base64 text of the data element, decoded; bad data gives an empty block.
     */
    public byte[] getBytes() {
        String text = _data.normalizeTrimText();
        if (text == null) return new byte[0];
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            Log.warning("[IBB] bad base64 data from " + _session.getJID() + " in stream " + _stream.getID());
            return new byte[0];
        }
    }
}
