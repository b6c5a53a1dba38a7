/* Stand-in for the identity server SDK's AMStoreConnection, written from this project's calls: it reads the directory stand-in on behalf of a valid token. */
package com.meltatra.am.sdk;

import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;

public class AMStoreConnection {
    private final SSOToken token;

    public AMStoreConnection(SSOToken token) throws SSOException {
        this.token = token;
        check();
    }

    private void check() throws SSOException {
        if (!SSOTokenManager.getInstance().isValidToken(token)) throw new SSOException("Invalid token");
    }

    public AMUser getUser(String dn) throws SSOException { check(); return new AMUser(dn); }

    public AMOrganization getOrganization(String dn) throws SSOException { check(); return new AMOrganization(dn); }

    public AMRole getRole(String dn) throws SSOException { check(); return new AMRole(dn); }

    public AMPeopleContainer getPeopleContainer(String dn) throws SSOException { check(); return new AMPeopleContainer(dn); }

    /** The organization whose preferred or associated domain is the given one. */
    public String getOrganizationDN(String domain, String startDN) throws AMException, SSOException {
        check();
        for (Directory.Entry e : Directory.search(startDN, "objectclass", "organization")) {
            if (e.has("sunPreferredDomain", domain) || e.has("associatedDomain", domain)) return e.dn;
        }
        throw new AMException("No organization for domain " + domain);
    }
}
