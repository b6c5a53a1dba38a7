package com.meltatra.im.server;

import com.sun.im.provider.AccessControlList;
import com.sun.im.service.CollaborationPrincipal;

import java.util.HashMap;

/**
 * Access levels of a room by principal uid, with a default for everyone else.
 * Scale: 1 = none/outcast, 2 = visitor/read, 6 = participant/write, 14 = admin/manage, 30 = owner.
 */
public class AccessControlListImpl implements AccessControlList {
    private int _defaultAccess;
    private HashMap _access = new HashMap();

    public AccessControlListImpl(int defaultAccess) {
        _defaultAccess = defaultAccess;
    }

    public void addPrincipal(CollaborationPrincipal p, int access) {
        addPrincipal(p.getUID(), p.getDisplayName(), access);
    }

    /**
     * For an address that the realm does not know; the display name may be null.
     */
    public synchronized void addPrincipal(String uid, String displayName, int access) {
        _access.put(uid, Integer.valueOf(access));
        Log.debug("[AccessControlList] " + uid + (displayName != null ? " (" + displayName + ")" : "")
                + " access=" + access + " default=" + _defaultAccess);
    }

    public synchronized void removePrincipal(CollaborationPrincipal p) {
        _access.remove(p.getUID());
    }
}
