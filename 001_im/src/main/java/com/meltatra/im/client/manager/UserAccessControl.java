package com.meltatra.im.client.manager;

import com.sun.im.service.Conference;

import java.util.Iterator;
import java.util.Map;

/**
 * What the user may do. Access values rise 1 none, 2 read, 4 write, 30 manage; each implies the
 * lower ones.
 */
public class UserAccessControl extends Manager {
    private static boolean _canManageNews = true;

    static void setPolicy(boolean canManageNews) {
        _canManageNews = canManageNews;
    }

    /**
     * true if the user has at least the access priv to the conference or news channel.
     */
    public static boolean hasPrivilege(Conference c, int priv) {
        if (c == null) {
            return false;
        }
        try {
            Map m = c.listPrivileges();
            Integer access = null;
            for (Iterator i = m.keySet().iterator(); access == null && i.hasNext();) {
                Object uid = i.next();
                if (CurrentUserManager.isCurrentUserID(String.valueOf(uid))) {
                    access = (Integer) m.get(uid);
                }
            }
            int a = (access != null) ? access.intValue() : c.getDefaultPrivilege();
            return a >= priv;
        } catch (Exception e) {
            // Only owners may read the privileges; anyone else may at most write.
            Out("UserAccessControl.hasPrivilege: " + e);
            return priv <= Conference.WRITE;
        }
    }

    public static boolean canCreateRoom() {
        return ALLOW_ROOM_ACCESS && ALLOW_ROOM_MANAGEMENT;
    }

    public static boolean canCreateTopic() {
        return ALLOW_NEWS_ACCESS && _canManageNews;
    }

    /**
     * The policy gives an administrator every management right.
     */
    public static boolean isAdmin() {
        return ALLOW_ROOM_MANAGEMENT && _canManageNews;
    }
}
