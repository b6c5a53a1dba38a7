/*
 * Answers software-version queries aimed at this server and passes queries for a user on to that
 * user. process first validates the packet. A target JID with no node gets the server's own name,
 * version and OS string. Any other target is looked up by bare JID and the packet is delivered to
 * that user, or an error is sent back if the user is missing or the lookup fails.
 */
package com.meltatra.im.server;

import com.sun.im.provider.RealmException;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.x.info.VersionQuery;

/** Logic for software version queries
 */

public class VersionHandler extends AbstractHandler {

    public static String NAMESPACE = "jabber:iq:version";
    /**
     * Built once at class load from JVM system properties in the form "name version arch / JVM
     * vmversion"; a missing property shows as "null" through string concatenation.
     */
    public static String _os = 
        System.getProperty("os.name") + " " + 
        System.getProperty("os.version") + " " + 
        System.getProperty("os.arch") + " / JVM " + 
        System.getProperty("java.vm.version");
    
   /**
    *  Process the packet
    *
    *@param  session                    The client session
    *@param  packet                     packet received
    */
    public void process(StreamEndPoint session, Packet packet) {
        String errorText = null;
        PacketError.Type errorType = null;

        Log.debug("[Version] new packet received");
        // A packet that fails validation is dropped here with no reply.
        if (! session.validate(packet)) {
           return;
        }

        final JID to = packet.getTo();

        // No node: the query is for the server itself
        if (to.getNode() == null || to.getNode().length() == 0) {
            StreamDataFactory sdf = session.getDataFactory();
            VersionQuery responseQuery = (VersionQuery)sdf.createElementNode(
                new NSI("query","jabber:iq:version"),
                null
            );

            // Name and version are fixed literals; only the OS part comes from the running JVM.
            responseQuery.setName("Hermod");
            
            responseQuery.setVersion("7.0");
            responseQuery.setOS(_os);
            session.sendResult(packet, responseQuery);
            return;
        }


       try {
           // The resource part is dropped before lookup, so a target like user@host/desk is looked
           // up as user@host.
           BaseUser u = getUser(packet.getTo().toBareJID());
           if (u != null) {
                super.deliver(session, packet, u);
            } else {
                session.sendError(packet, PacketError.CANCEL, "item-not-found", to.toString() + " not found");
                return;
            }
        } catch (RealmException re) {
            // Realm lookup failures become internal-server-error, carrying the exception message
            // as the error text.
            Log.printStackTrace(re);
            session.sendError(packet, PacketError.CANCEL, "internal-server-error", re.getMessage());
            return;
        }
        return;
    }


}
