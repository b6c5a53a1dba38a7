/*
 * Answers jabber:iq:time. A query to the server itself, meaning no node in the target address, is
 * answered from the local clock. A query to a user is delivered when that user exists, and
 * otherwise gets item-not-found. Realm lookup failures become internal-server-error.
 */
package com.meltatra.im.server;

import com.sun.im.provider.RealmException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamElement;

/**
 * Entity time (jabber:iq:time): the server answers for itself; queries to a user are delivered.
 */
public class TimeHandler extends AbstractHandler {

    public void process(StreamEndPoint session, Packet packet) {
        Log.debug("[Time] new packet received");
        if (!session.validate(packet)) return;
        JID to = packet.getTo();
        // A missing or empty node means the query is for the server, not for a user.
        if (to == null || to.getNode() == null || to.getNode().length() == 0) {
            Date now = new Date();
            // utc is formatted in UTC as yyyyMMdd'T'HH:mm:ss. tz is the short name of the server's
            // default zone, with its daylight form when daylight time is in effect now. display is
            // Date.toString in local time.
            SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            TimeZone tz = TimeZone.getDefault();
            StreamElement q = session.getDataFactory().createElementNode(new NSI("query", "jabber:iq:time"), null);
            q.addElement("utc").addText(utc.format(now));
            q.addElement("tz").addText(tz.getDisplayName(tz.inDaylightTime(now), TimeZone.SHORT));
            q.addElement("display").addText(now.toString());
            session.sendResult(packet, q);
            return;
        }
        try {
            // The user is looked up by bare JID, so a query sent to any resource finds the same
            // account.
            BaseUser u = getUser(to.toBareJID());
            if (u != null) {
                deliver(session, packet, u);
            } else {
                session.sendError(packet, PacketError.CANCEL, "item-not-found", to + " not found");
            }
        } catch (RealmException re) {
            Log.printStackTrace(re);
            session.sendError(packet, PacketError.CANCEL, "internal-server-error", re.getMessage());
        }
    }
}
