package com.meltatra.im.server;

import com.sun.im.provider.RealmSearchResults;

/**
 * Result of a realm search. Status: 1 = partial (size limit reached), 2 = complete,
 * 3 = bad filter, 4 = search disabled, 5 = failure.
 */
public class SearchReply implements RealmSearchResults {
    private int _status;
    private IMPrincipal[] _principals;

    /**
     * A null list reads as an empty one.
     */
    public SearchReply(int status, IMPrincipal[] principals) {
        _status = status;
        _principals = (principals != null) ? principals : new IMPrincipal[0];
    }

    public IMPrincipal[] get() {
        return _principals;
    }

    public int getSearchStatus() {
        return _status;
    }
}
