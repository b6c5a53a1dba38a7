package com.sun.im.provider;

import com.sun.im.service.CollaborationPrincipal;

/**
 * The outcome of a realm search.
 */
public interface RealmSearchResults {

    public CollaborationPrincipal[] get();

    /** 1 partial (size limit hit), 2 complete, 3 bad filter, 4 search disabled, 5 failure. */
    public int getSearchStatus();
}
