/*
 * Answers yes or no for each kind of action, always for the principal passed in, and also reports
 * isAdmin and a raw map of policy attributes. Nothing here links one check to another, so each
 * answer stands on its own.
 */
package com.sun.im.provider;

import com.sun.im.service.CollaborationPrincipal;

import java.util.Map;

/**
 * Answers what a principal is allowed to do.
 */
public interface PolicyProvider {

    public boolean canSendAlerts(CollaborationPrincipal u);

    public boolean canChat(CollaborationPrincipal u);

    public boolean canAccessConferenceRooms(CollaborationPrincipal u);

    public boolean canManageConferenceRooms(CollaborationPrincipal u);

    public boolean canModerate(CollaborationPrincipal u);

    public boolean canReceiveAlerts(CollaborationPrincipal u);

    public boolean canReceivePolls(CollaborationPrincipal u);

    public boolean canAccessNews(CollaborationPrincipal u);

    public boolean canManageNews(CollaborationPrincipal u);

    public boolean canManageRoster(CollaborationPrincipal u);

    public boolean canChangeSettings(CollaborationPrincipal u);

    public boolean canPoll(CollaborationPrincipal u);

    public boolean canInvite(CollaborationPrincipal u);

    public boolean canManagePresenceACL(CollaborationPrincipal u);

    public boolean canTransferFiles(CollaborationPrincipal u);

    public boolean canWatch(CollaborationPrincipal u);

    public boolean canPublishPresence(CollaborationPrincipal u);

    /**
     * No rule here says that isAdmin implies any of the can checks; callers that need both must
     * ask for both.
     */
    public boolean isAdmin(CollaborationPrincipal u);

    /** The policy attributes of the principal, name to value. */
    public Map getPolicyAttrs(CollaborationPrincipal u);
}
