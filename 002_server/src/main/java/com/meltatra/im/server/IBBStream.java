package com.meltatra.im.server;

import java.util.LinkedList;
import java.util.List;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;

/**
 * State of one in-band bytestream towards a session: packets are queued until the receiver
 * accepts, and the main message is held until the stream is closed.
 */
public class IBBStream {

    private JID _from;
    private boolean _accepted = false;
    private LinkedList _packets = new LinkedList();
    private Packet _mainMsgPacket;

    public IBBStream(JID from) {
        _from = from;
    }

    public JID getFrom() {
        return _from;
    }

    public void setAccepted(boolean b) {
        _accepted = b;
    }

    public boolean isAccepted() {
        return _accepted;
    }

    public void addPackets(Packet p) {
        if (p != null) _packets.add(p);
    }

    public List listPackets() {
        return _packets;
    }

    public void clearPackets() {
        _packets.clear();
    }

    public void setMainMsgPacket(Packet p) {
        _mainMsgPacket = p;
    }

    public Packet getMainMsgPacket() {
        return _mainMsgPacket;
    }
}
