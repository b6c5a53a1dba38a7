/*
 * Reads and writes four kinds of per-user XML: the roster, private settings, privacy and the news
 * roster. Each kind has a get, a dynamic get and a save, and every method may throw.
 */
package com.sun.im.provider;

import com.sun.im.service.CollaborationPrincipal;

/**
 * Stores the settings of users as XML. The dynamic forms return what an administrator set,
 * or null.
 */
public interface UserSettingsStorageProvider {

    public String getRoster(CollaborationPrincipal user) throws Exception;

    /**
     * There is no save for any dynamic form, so through this interface those values can only be
     * read.
     */
    public String getDynamicRoster(CollaborationPrincipal user) throws Exception;

    public void saveRoster(CollaborationPrincipal user, String roster) throws Exception;

    /**
     * Private settings are kept per namespace, so one user can hold several separate documents.
     */
    public String getPrivateSettings(CollaborationPrincipal user, String namespace) throws Exception;

    public String getDynamicPrivateSettings(CollaborationPrincipal user, String namespace) throws Exception;

    public void savePrivateSettings(CollaborationPrincipal user, String namespace, String xml) throws Exception;

    public String getPrivacy(CollaborationPrincipal user) throws Exception;

    public String getDynamicPrivacy(CollaborationPrincipal user) throws Exception;

    public void savePrivacy(CollaborationPrincipal user, String xml) throws Exception;

    public String getNewsRoster(CollaborationPrincipal user) throws Exception;

    public String getDynamicNewsRoster(CollaborationPrincipal user) throws Exception;

    public void saveNewsRoster(CollaborationPrincipal user, String roster) throws Exception;
}
