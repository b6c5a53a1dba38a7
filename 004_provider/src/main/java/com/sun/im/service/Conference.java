package com.sun.im.service;

import java.util.Collection;
import java.util.Map;

/**
 * A conference room. Access values are bit flags: 1 none, 2 read, 4 write, 30 manage.
 * Equal conferences have the same destination.
 */
public interface Conference {

    public static final int READ = 2;
    public static final int WRITE = 4;
    public static final int MANAGE = 30;

    /** The address of the conference. */
    public String getDestination();

    public boolean isPublic();

    public void join(ConferenceListener listener) throws CollaborationException;

    public void leave() throws CollaborationException;

    /** Destroys a public conference the user manages; leaves any other. */
    public void close() throws CollaborationException;

    /** The uids of the participants present. */
    public Collection getParticipants() throws CollaborationException;

    /** Maps uid (String) to access (Integer). */
    public Map listPrivileges() throws CollaborationException;

    public void setPrivileges(Map privileges) throws CollaborationException;

    public int getDefaultPrivilege() throws CollaborationException;

    public void setDefaultPrivilege(int access) throws CollaborationException;

    public Message createMessage() throws CollaborationException;

    public void addMessage(Message message) throws CollaborationException;

    public void invite(String uid, String reason) throws CollaborationException;
}
