/* Stand-in for the identity server SDK's AMRole, written from this project's calls: members are the users whose nsRoleDN names the role. */
package com.meltatra.am.sdk;

import com.meltatra.sso.SSOException;

import java.util.HashSet;
import java.util.Set;

public class AMRole {
    private final String dn;

    AMRole(String dn) { this.dn = dn; }

    public Set getUserDNs() throws AMException, SSOException {
        Directory.need(dn);
        Set<String> users = new HashSet<>();
        for (Directory.Entry e : Directory.search(null, "nsRoleDN", dn)) users.add(e.dn);
        return users;
    }
}
