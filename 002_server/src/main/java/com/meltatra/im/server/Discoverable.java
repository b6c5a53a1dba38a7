/*
 * Defines what DiscoHandler needs from each service it lists: the fill methods add the service's
 * part to an answer the handler has already created, and the name, category, type and namespaces
 * describe the service in listings.
 */
package com.meltatra.im.server;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.x.disco.DiscoInfoQuery;
import org.jabberstudio.jso.x.disco.DiscoItemsQuery;

/**
 * A service listed by the DiscoHandler. The fill methods return null on success or the error type.
 */
public interface Discoverable {

    /**
     * DiscoHandler passes the query's to address as from, and node is null when none was asked
     * for.
     */
    PacketError.Type fillInfo(DiscoInfoQuery query, JID from, String node, StreamEndPoint session);

    PacketError.Type fillItems(DiscoItemsQuery query, JID from, String node, StreamEndPoint session);

    PacketError.Type updateItems(DiscoItemsQuery query, JID from, StreamEndPoint session);

    PacketError.Type fillAgentInfo(StreamElement query, StreamEndPoint session);

    PacketError.Type fillBrowseInfo(JID jid, StreamElement query, StreamEndPoint session);

    String getName();

    String getCategory();

    String getType();

    String[] getNamespaces();
}
