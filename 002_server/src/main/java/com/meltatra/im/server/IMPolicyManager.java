package com.meltatra.im.server;

import com.sun.im.provider.PolicyProvider;
import com.sun.im.service.CollaborationPrincipal;

import java.util.Map;

/**
 * IDS based IM policy definitions
 */
public class IMPolicyManager {
    /**
     * Stays null until init is called. While it is null, every check allows, except that isAdmin
     * denies and getPolicyAttrs returns null.
     */
    private static PolicyProvider   provider = null;
    /**
     * Replaces any provider set earlier. Every static check uses whichever provider was set last.
     */
    protected static void init(PolicyProvider p) {
        provider = p;
    }

    /**
     * return True if the user is allowed to send alerts
     */
    static boolean canSendAlerts(CollaborationPrincipal u) {
        if (provider != null)   {   
            return provider.canSendAlerts(u);
        }
        return true;
    }

    /**
     * Check to see if this user is allowed to chat
     */
    static boolean canChat(CollaborationPrincipal u) {
        if (provider != null)   {   
            return provider.canChat(u);
        }
        return true;
    }

    /**
     * Check to see if this user is allowed to access conference rooms
     */
    static boolean canAccessConferenceRooms(CollaborationPrincipal u) {
        if (provider != null)   {   
            return provider.canAccessConferenceRooms(u);
        }        
        return true;
    }

    /**
     * Check to see if this user is allowed to manage conference rooms
     */
    static boolean canManageConferenceRooms(CollaborationPrincipal u) {
        if (provider != null)   {   
            return provider.canManageConferenceRooms(u);
        }        
        return true;
    }

    static boolean canModerate(CollaborationPrincipal u) {
        if (provider != null)   {   
            return provider.canModerate(u);
        }        
        return true;
    }

    /**
     * Does user have permission to receive alerts
     */
    static boolean canReceiveAlerts(CollaborationPrincipal u) {
        if (provider != null)   {   
            return provider.canReceiveAlerts(u);
        }        
        return true;
    }

    /**
     * Does user have permission to receive polls
     */
    static boolean canReceivePolls(CollaborationPrincipal u) {
        if (provider != null)   {   
            return provider.canReceivePolls(u);
        }        
        return true;
    }

    /**
     * Does user have permission to read news
     */
    static boolean canAccessNews(CollaborationPrincipal u) {
        if (provider != null)   {   
            return provider.canAccessNews(u);
        }        
        return true;
    }

    /**
     * Does user have permission to manager news
     */
    static boolean canManageNews(CollaborationPrincipal u) {
        if (provider != null)   {   
            return provider.canManageNews(u);
        }        
        // With no provider, news management is allowed for everyone, whereas IMPolicy denies
        // remote users when there is no identity server.
        return true;
    }

    /**
     * Does user have permission to manager roster
     */
    static boolean canManageRoster(CollaborationPrincipal u) {
        if (provider != null)   {   
            return provider.canManageRoster(u);
        }        
        return true;
    }

    /**
     * Does user have permission to change settings
     */
    static boolean canChangeSettings(CollaborationPrincipal u) {
        if (provider != null)   {   
            return provider.canChangeSettings(u);
        }        
        return true;
    }

    /**
     * Does user have permission to poll
     */
    static boolean canPoll(CollaborationPrincipal u) {
        if (provider != null)   {   
            return provider.canPoll(u);
        }        
        return true;
    }

    static boolean canInvite(CollaborationPrincipal u) {
        if (provider != null)   {   
            return provider.canInvite(u);
        }        
        return true;
    }

    static boolean canManagePresenceACL(CollaborationPrincipal u) {
        if (provider != null) {
            return provider.canManagePresenceACL(u);
        }        
        return true;
    }

    static boolean canTransferFiles(CollaborationPrincipal u) {
        if (provider != null) {
            return provider.canTransferFiles(u);
        }        
        return true;
    }    
     
    /**
     * Does user have permission to watch
     */
    static boolean canWatch(CollaborationPrincipal u) {
        if (provider != null)   {   
            return provider.canWatch(u);
        }        
        return true;
    }

    /**
     * Does user have permission to publish presence
     */
    static boolean canPublishPresence(CollaborationPrincipal u) {
        if (provider != null)   {   
            return provider.canPublishPresence(u);
        }        
        return true;
    }

    static boolean isAdmin(CollaborationPrincipal u) {
        if (provider != null)   {   
            return provider.isAdmin(u);
        }        
        // This is the only check that defaults to deny when no provider is set.
        return false;
    }

    /**
     * Do a full attribute fetch
     */
    static Map getPolicyAttrs(CollaborationPrincipal u) {
        if (provider != null)   {   
            return provider.getPolicyAttrs(u);
        }
        
        // Callers have to handle null when no provider is set.
        return null;
    }

    private static void printPolicyAttribute(CollaborationPrincipal u, String name) {
        String val = u.getProperty(name);
        Log.debug("[IMPolicy] " + name + "=" + val);
    }
    
    static void print(CollaborationPrincipal u) {
        // Only logs when the provider is an IMPolicy. With another provider, or none, nothing is
        // printed.
        if (provider instanceof IMPolicy) {
            IMPolicy tmpProvider = (IMPolicy)provider;
            IMPolicy.print(u);
        }
    }
}
