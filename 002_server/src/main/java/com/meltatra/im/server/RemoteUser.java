package com.meltatra.im.server;

import com.sun.im.provider.UserSettingsStorageProvider;

import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.format.DateTimeProfileFormat;

/**
 * Object to identify a remote session and its locations
 */
public class RemoteUser extends BaseUser {
    
    private static DateTimeProfileFormat _dateFormat = DateTimeProfileFormat.getInstance(3);   
    static UserSettingsStorageProvider   us = RealmManager.getUserSettingsStorageProvider();
    
    S2SSession s2s;
    
    public RemoteUser(String uid, String domain, S2SSession s2s) {
        super(uid, domain);
        this.s2s = s2s;
    }
    
    public int forward(Packet packet, BaseUser originator){
        s2s.send(null, packet);
        return 1;
    }
    
    /**
     * The user's own server hands the packet to its resources.
     */
    public void broadcast(Packet packet, StreamEndPoint except, BaseUser sender) {
        s2s.send(null, packet);
    }

    S2SSession getHomeServer() {
        return s2s;
    }
}
