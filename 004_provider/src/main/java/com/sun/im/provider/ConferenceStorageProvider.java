package com.sun.im.provider;

import com.sun.im.service.CollaborationPrincipal;

/**
 * Stores the configuration and affiliations of conference rooms as XML.
 */
public interface ConferenceStorageProvider {

    public String loadAffiliations(String id) throws Exception;

    public void saveAffiliations(String id, String xml) throws Exception;

    public String loadConfiguration(String id) throws Exception;

    public void saveConfiguration(String id, String xml) throws Exception;

    public void create(String id) throws Exception;

    public void destroy(String id) throws Exception;

    public boolean exists(String id);

    /** @return the ids matching the pattern, or null */
    public String[] search(CollaborationPrincipal u, String pattern, boolean useDefaultDomain);
}
