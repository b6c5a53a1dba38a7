package com.meltatra.im.server;

import com.sun.im.provider.PolicyProvider;
import com.sun.im.provider.UserSettingsStorageProvider;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.util.StringUtility;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * IDS based IM policy definitions
 */
public class IMPolicy implements PolicyProvider {
    /**
     * This flag is static, so each constructor call changes it for every instance. The last one
     * built decides which mode is used.
     */
    static boolean idsvr = false;
    static UserSettingsStorageProvider us = UserSettings.get();

    protected IMPolicy(boolean identity) {
        idsvr = identity;
    }

    /**
     * Admins are always granted, even for rights whose default is false. A missing attribute, or
     * one that StringUtility cannot parse, falls back to defaultVal.
     */
    private boolean getBooleanPolicy(CollaborationPrincipal user, String attribute, boolean defaultVal) {
        // If user is in the IM Admin Role grant the right regardless
        if (isAdmin(user)) {
            return true;
        }

        String val = user.getProperty(attribute);
        boolean b = defaultVal;
        if (val != null) {
            try {
                b = StringUtility.getBoolean(val);
            } catch (Exception e) {
            }
        }
        return b;
    }

    /**
     * return True if the user is allowed to send alerts
     */
    public boolean canSendAlerts(CollaborationPrincipal u) {
        // Same pattern as the other checks. With an identity server the answer comes from the user
        // attribute. Without one, local users are checked against BooleanAcl and everyone else
        // gets a fixed answer.
        if (idsvr) {
            return getBooleanPolicy(u, "sunIMAllowAlertsSend", true);
        } else if (u instanceof LocalUser) {
            // Client check, only applicable for local users
            return BooleanAcl.checkSendAlerts((LocalUser) u);
        } else {
            // Nope, user not identity server and not a local user
            // remote user, assume can
            return true;
        }
    }

    /**
     * Check to see if this user is allowed to chat
     */
    public boolean canChat(CollaborationPrincipal u) {
        if (idsvr) {
            return getBooleanPolicy(u, "sunIMAllowChat", true);
        }

        return true;
    }

    /**
     * Check to see if this user is allowed to access conference rooms
     */
    public boolean canAccessConferenceRooms(CollaborationPrincipal u) {
        if (idsvr) {
            return getBooleanPolicy(u, "sunIMAllowForumAccess", true);
        }

        return true;
    }

    /**
     * Check to see if this user is allowed to manage conference rooms
     */
    public boolean canManageConferenceRooms(CollaborationPrincipal u) {
        if (idsvr) {
            // Defaults to false, so with an identity server, room management needs the attribute
            // or the admin role.
            return getBooleanPolicy(u, "sunIMAllowForumManage", false);
        } else if (u instanceof LocalUser) {
            // local user, check if user has rights too
            return BooleanAcl.checkRoomsAddDel((LocalUser) u);
        } else {
            // not local or identity server
            // its a remote user.. so assume canManageConferenceRooms() 
            return true;
        }
    }

    public boolean canModerate(CollaborationPrincipal u) {
        if (idsvr) {
            return getBooleanPolicy(u, "sunIMAllowForumModerate", true);
        }
        
        return true;
    }

    /**
     * Does user have permission to receive alerts
     */
    public boolean canReceiveAlerts(CollaborationPrincipal u) {
        if (idsvr) {
            return getBooleanPolicy(u, "sunIMAllowAlertsAccess", true);
        }

        return true;
    }

    /**
     * Does user have permission to receive polls
     */
    public boolean canReceivePolls(CollaborationPrincipal u) {
        if (idsvr) {
            return getBooleanPolicy(u, "sunIMAllowPollingAccess", true);
        }

        return true;
    }

    /**
     * Does user have permission to read news
     */
    public boolean canAccessNews(CollaborationPrincipal u) {
        if (idsvr) {
            return getBooleanPolicy(u, "sunIMAllowNewsAccess", true);
        }

        return true;
    }

    /**
     * Does user have permission to manager news
     */
    public boolean canManageNews(CollaborationPrincipal u) {
        if (idsvr) {
            // Unlike most checks here, a remote user without an identity server is denied.
            return getBooleanPolicy(u, "sunIMAllowNewsManage", false);
        } else if (u instanceof LocalUser) {
            // Check local user to see if there are topic ACLS
            return BooleanAcl.checkTopicsAddDel((LocalUser) u);
        } else {
            // Its a remote user, without identity... so assume not allowed
            return false;
        }
    }

    /**
     * Does user have permission to manager roster
     */
    public boolean canManageRoster(CollaborationPrincipal u) {
        if (idsvr) {
            return getBooleanPolicy(u, "sunIMAllowContactListManage", true);
        } else if (u instanceof LocalUser) {
            // Identity server is not present but we still want
            // to access acl for local users
            return BooleanAcl.checkSaveUserSettings((LocalUser) u);
        } else {
            // Remote user without identity
            return true;
        }
    }

    /**
     * Does user have permission to change settings
     */
    public boolean canChangeSettings(CollaborationPrincipal u) {
        if (idsvr) {
            return getBooleanPolicy(u, "sunIMAllowUserSettings", true);
        } else if (u instanceof LocalUser) {
            // Identity server is not present but we still want
            // to access acl for local users
            return BooleanAcl.checkSaveUserSettings((LocalUser) u);
        } else {
            // Remote user without identity
            return true;
        }
    }

    /**
     * Does user have permission to poll
     */
    public boolean canPoll(CollaborationPrincipal u) {
        if (idsvr) {
            return getBooleanPolicy(u, "sunIMAllowPollingSend", true);
        } else if (u instanceof LocalUser) {
            // Check local user
            return BooleanAcl.checkSendAlerts((LocalUser) u);
        } else {
            // remote user
            return true;
        }
    }

    public boolean canInvite(CollaborationPrincipal u) {
        if (idsvr) {
            return getBooleanPolicy(u, "sunIMAllowChatInvite", true);
        }

        return true;
    }

    public boolean canManagePresenceACL(CollaborationPrincipal u) {
        if (idsvr) {
            return getBooleanPolicy(u, "sunPresenceAllowManage", true);
        } else if (u instanceof LocalUser) {
            return BooleanAcl.checkSaveUserSettings((LocalUser) u);
        } else {
            return true;
        }
    }

    public boolean canTransferFiles(CollaborationPrincipal u) {
        if (idsvr) {
            return getBooleanPolicy(u, "sunIMAllowFileTransfer", true);
        }
        return true;
    }
    
    public boolean canPublishPresence(CollaborationPrincipal u) {
        if (idsvr) {
            return getBooleanPolicy(u, "sunPresenceAllowPublish", true);
        } else {
            return true;
        }
    }

    /**
     * Any exception during the role lookup, including a realm that is not an IdentityRealm, counts
     * as not admin.
     */
    public boolean isAdmin(CollaborationPrincipal u) {
        if (idsvr) {
            // check for Identity Server roles
            try {
                IdentityRealm irealm = (IdentityRealm) RealmManager.getRealm();
                Set names = irealm.getUserRoles(u);
                if (names == null) {
                    return false;
                } else {
                    return names.contains(IdentityRealm._IMAdminRoleDN);
                }
            } catch (Exception e) {
                Log.debug("isAdmin(): exception - " + e.getMessage());
                return false;
            }
        } else if (u instanceof LocalUser) {
            return BooleanAcl.checkAdmin((LocalUser) u);
        } else {
            // not idsvr or localuser
            return false;
        }
    }

    /**
     * Does user have permission to watch
     */
    public boolean canWatch(CollaborationPrincipal u) {
        // With no identity server, local users are checked against BooleanAcl and remote users
        // are allowed.
        if (idsvr) {
            return getBooleanPolicy(u, "sunPresenceAllowAccess", true);
        } else if (u instanceof LocalUser) {
            return BooleanAcl.checkWatch((LocalUser) u);
        } else {
            // remote user
            return true;
        }
    }

    /**
     * Do a full attribute fetch
     */
    public Map getPolicyAttrs(CollaborationPrincipal u) {
        // Keys match the user attribute names and values are "allow" or "deny". The archive entry
        // depends on the archive provider, not on the user.
        Map attrs = new HashMap();
        attrs.put("sunIMAllowForumAccess", canAccessConferenceRooms(u)?"allow":"deny");
        attrs.put("sunIMAllowForumManage", canManageConferenceRooms(u)?"allow":"deny");
        attrs.put("sunIMAllowForumModerate", canModerate(u)?"allow":"deny");
        attrs.put("sunIMAllowAlertsSend", canSendAlerts(u)?"allow":"deny");
        attrs.put("sunIMAllowAlertsAccess", canReceiveAlerts(u)?"allow":"deny");
        attrs.put("sunIMAllowNewsAccess", canAccessNews(u)?"allow":"deny");
        attrs.put("sunIMAllowNewsManage", canManageNews(u)?"allow":"deny");
        attrs.put("sunIMAllowContactListManage", canManageRoster(u)?"allow":"deny");
        attrs.put("sunIMAllowUserSettings", canChangeSettings(u)?"allow":"deny");
        attrs.put("sunIMAllowPollingSend", canPoll(u)?"allow":"deny");
        attrs.put("sunIMAllowPollingAccess", canReceivePolls(u)?"allow":"deny");
        attrs.put("sunIMAllowChatInvite", canInvite(u)?"allow":"deny");
        attrs.put("sunPresenceAllowManage", canManagePresenceACL(u)?"allow":"deny");
        attrs.put("sunPresenceAllowAccess", canWatch(u)?"allow":"deny");        
        attrs.put("sunPresenceAllowPublish", canPublishPresence(u)?"allow":"deny");
        attrs.put("sunIMAllowChat", canChat(u)?"allow":"deny");
        attrs.put("sunIMAllowFileTransfer", canTransferFiles(u)?"allow":"deny");
        attrs.put("sunIMArchiveEnabled", ArchiveProviders.getArchiveProvider().enabled()?"allow":"deny");
        return attrs;
    }

    private static void printPolicyAttribute(CollaborationPrincipal u, String name) {
        String val = u.getProperty(name);
        Log.debug("[IMPolicy] " + name + "=" + val);
    }
    /**
     * Logs the raw attribute values, not the computed decisions, so admin overrides and defaults
     * do not show up.
     */
    static void print(CollaborationPrincipal u) {
        printPolicyAttribute(u, "sunIMllowAlertOnly");
        printPolicyAttribute(u, "sunIMAllowChat");
        printPolicyAttribute(u, "sunIMAllowForumAccess");
        printPolicyAttribute(u, "sunIMAllowForumManage");
        printPolicyAttribute(u, "sunIMAllowForumModerate");
        printPolicyAttribute(u, "sunIMAllowAlertsSend");
        printPolicyAttribute(u, "sunIMAllowAlertsAccess");
        printPolicyAttribute(u, "sunIMAllowNewsAccess");
        printPolicyAttribute(u, "sunIMAllowNewsManage");
        printPolicyAttribute(u, "sunIMAllowContactListManage");
        printPolicyAttribute(u, "sunIMAllowUserSettings");
        printPolicyAttribute(u, "sunIMAllowPollingSend");
        printPolicyAttribute(u, "sunIMAllowPollingAccess");
        printPolicyAttribute(u, "sunIMAllowChatInvite");
        printPolicyAttribute(u, "sunPresenceAllowAccess");
        printPolicyAttribute(u, "sunPresenceAllowManage");
        printPolicyAttribute(u, "sunIMAllowFileTransfer");
    }
}
