package com.meltatra.im.client.manager;

import com.sun.im.service.CollaborationException;

/**
 * Publishes the user's own presence.
 */
public class UserStatusManager extends Manager {
    /**
     * status is "OPEN" or "CLOSED" (or another presence name); reason is the text shown with it.
     * Only the logged-in user's (uid) status can be set.
     */
    public static void setCurrentUserStatusToServerNow(String uid, String status, String reason) {
        if (_presenceSession == null || !CurrentUserManager.isCurrentUserID(uid)) {
            return;
        }
        try {
            _presenceSession.publish(status, reason);
        } catch (CollaborationException e) {
            Out("UserStatusManager: could not publish " + status + ": " + e);
        }
    }
}
